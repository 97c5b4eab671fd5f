/*
 * Exercises registration, login and the account screen, each reached from the main screen's
 * register button the way a user reaches it. open clicks that button, clicks a button in the
 * dialog that appears when one is given, and builds SignupActivity from the intent the main screen
 * launched. Results are checked both in the app's stored current user and on the test server
 * through the inherited call helper. The avatar comes from the server's morning picture file,
 * inserted into the media store so a gallery pick can return it.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.dailyconfesson.model.CurrentUser;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Register, log in and the account screen, opened as the app opens them. */
public class SignupTest extends AppTest {

    /** Opens SignupActivity the way register_btn on the main screen does, through the sign-up-or-login dialog when nobody is signed in. */
    private SignupActivity open(int button) {
        // A new main screen on each call; passing 0 clicks no dialog button, which the account
        // tests use once someone is signed in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.register_btn).performClick();
        if (button != 0) {
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(button).performClick();
        }
        // Robolectric records the started activity without launching it, so the recorded intent is
        // used to build SignupActivity here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity) {
        return ((TextView) activity.findViewById(R.id.signup_error_tv)).getText().toString();
    }

    private SignupActivity fillRegistration(String username) {
        SignupActivity signup = open(R.id.reg_user_btn);
        type(signup, R.id.signup_username_et, username);
        type(signup, R.id.signup_password_et, "secret");
        // The email is built from the username, so later checks can expect the username followed
        // by @example.com.
        type(signup, R.id.signup_email_et, username + "@example.com");
        return signup;
    }

    /** A picture in the gallery, as the media store holds it. */
    private static Uri galleryPicture(Activity activity) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "me.png");
        // Inserting into the external images table gives a content URI, the form a gallery pick
        // returns; the bytes written after are those of the server's morning picture.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(Files.readAllBytes(new File("stubs/server/pictures/2026-12-02_morning.png").toPath()));
        }
        return uri;
    }

    @Test
    public void registerWithAGalleryAvatarSignsTheUserIn() throws Exception {
        SignupActivity signup = fillRegistration("ann");
        signup.findViewById(R.id.signup_avatar_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(signup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick request with RESULT_OK and the gallery URI as data, as a picker would.
        shadowOf(signup).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(signup)));

        signup.findViewById(R.id.signup_register_btn).performClick();
        // Registration finishes the activity when it succeeds, so the test waits for that before
        // reading the stored user.
        idleUntil(signup::isFinishing);
        CurrentUser user = DatabaseHelper.getInstance().getCurrentUser();
        assertEquals("ann", user.getUsername());
        // Asks the server for the avatar name stored for the new user, downloads that file and
        // compares its length with the uploaded picture's.
        String avatar = call("avatar", "user_id", String.valueOf(user.getId())).getString("avatar");
        byte[] sent = Files.readAllBytes(new File("stubs/server/pictures/2026-12-02_morning.png").toPath());
        assertEquals(sent.length, new java.net.URL(com.priralin.dailyconfesson.util.Constants.AVATARS_URL + avatar)
                .openStream().readAllBytes().length);
    }

    @Test
    public void registerWithoutAvatarSendsTheDefaultOne() throws Exception {
        SignupActivity signup = fillRegistration("bob");
        signup.findViewById(R.id.signup_register_btn).performClick();
        idleUntil(signup::isFinishing);
        // With no avatar picked, the server's avatar call for the new user is still expected to
        // answer result 1.
        assertEquals(1, call("avatar", "user_id", String.valueOf(DatabaseHelper.getInstance().getCurrentUser().getId())).getInt("result"));
    }

    @Test
    public void registerErrorsShowTheServersTextOrAGeneralOne() throws Exception {
        // Registers cy on the server first, so the app's attempt with that name must show the
        // server's text containing taken and store no user.
        call("register", "User[username]", "cy", "User[password]", "pw", "User[email]", "cy@example.com");
        SignupActivity signup = fillRegistration("cy");
        signup.findViewById(R.id.signup_register_btn).performClick();
        idleUntil(() -> !error(signup).isEmpty());
        assertTrue(error(signup).contains("taken"));
        assertFalse(DatabaseHelper.getInstance().hasCurrentUser());

        // With the server stopped there is no reply text, so the screen is expected to fall back
        // to the text_signup_error string.
        server.stop();
        signup.findViewById(R.id.signup_register_btn).performClick();
        idleUntil(() -> !error(signup).isEmpty());
        assertEquals(signup.getString(R.string.text_signup_error), error(signup));
    }

    @Test
    public void logInKeepsTheUserAndAWrongPasswordShowsTheError() throws Exception {
        // A second screen registers José below, which leaves this login screen open for the wrong
        // and right password checks.
        SignupActivity login = open(R.id.login_user_btn); // reached only while nobody is signed in
        SignupActivity signup = fillRegistration("José");
        // The name and password hold characters beyond ASCII, so the login below also checks that
        // they survive the trip to the server.
        type(signup, R.id.signup_password_et, "señor");
        signup.findViewById(R.id.signup_register_btn).performClick();
        idleUntil(signup::isFinishing);

        type(login, R.id.signup_username_et, "José");
        type(login, R.id.signup_password_et, "wrong");
        login.findViewById(R.id.signup_login_btn).performClick();
        idleUntil(() -> !error(login).isEmpty());
        // The exact message for a wrong password is shown in the error view.
        assertEquals("Wrong user name or password", error(login));

        type(login, R.id.signup_password_et, "señor");
        login.findViewById(R.id.signup_login_btn).performClick();
        idleUntil(login::isFinishing);
        // A successful login stores the user, whose email is the one fillRegistration built from
        // the name.
        assertEquals("José@example.com", DatabaseHelper.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void accountShowsTheUserAndTheirAvatarOrTheDefault() throws Exception {
        SignupActivity signup = fillRegistration("fay");
        signup.findViewById(R.id.signup_register_btn).performClick();
        idleUntil(signup::isFinishing);
        SignupActivity account = open(0);
        assertEquals("fay", ((TextView) account.findViewById(R.id.account_username_tv)).getText().toString());
        assertEquals("fay@example.com", ((TextView) account.findViewById(R.id.account_email_tv)).getText().toString());
        ImageView downloaded = account.findViewById(R.id.signup_avatar_image);
        // The screen shows the user_default resource first, so the wait ends once the drawable
        // comes from elsewhere, and that drawable must hold a bitmap.
        idleUntil(() -> shadowOf(downloaded.getDrawable()).getCreatedFromResId() != R.drawable.user_default);
        assertNotNull(((BitmapDrawable) downloaded.getDrawable()).getBitmap());

        // gus is signed in through the inherited helper; his account screen must still show the
        // user_default image after settling.
        signIn("gus");
        ImageView none = open(0).findViewById(R.id.signup_avatar_image);
        settle();
        assertEquals(R.drawable.user_default, shadowOf(none.getDrawable()).getCreatedFromResId());
    }
}
