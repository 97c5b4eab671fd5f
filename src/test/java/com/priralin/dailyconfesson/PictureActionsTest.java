/*
 * Drives the main screen's save, wallpaper and share buttons under Robolectric and checks the
 * toasts, the wallpaper file and the share intent they produce. Each test first loads today's
 * picture through showPicture, which can grant the storage permissions beforehand, then clicks a
 * button and reads the outcome; awaitToast clears the last toast and waits for a new one. After
 * the inherited serve(1), each action is expected to end in its error toast instead. The last two
 * tests start without the permissions and answer the request that the permission dialog makes,
 * through answerPermission.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Save, set as wallpaper and share the picture shown on the main screen. */
public class PictureActionsTest extends AppTest {

    /**
     * Set by showPicture, which every test calls first, so awaitToast, answerPermission and the
     * assertions all work on this screen.
     */
    private MainActivity activity;

    /** The main screen showing today's picture, with or without the storage permission. */
    private void showPicture(boolean permission) {
        // Grants are made before the activity is built; without them, save and share lead to the
        // permission dialog, as the last two tests expect.
        if (permission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.todayBtn).performClick();
        // The picture loads in the background, so the test idles until the image view has a
        // drawable; a click before that would have no picture to act on.
        idleUntil(() -> ((ImageView) activity.findViewById(R.id.blessing_image)).getDrawable() != null);
    }

    private String awaitToast() {
        // Clearing first makes the wait stop only at a toast shown after this call, not at one
        // left over from an earlier action.
        ShadowToast.reset();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void saveWritesThePictureAndToastsItsPath() throws Exception {
        showPicture(true);
        activity.findViewById(R.id.save_btn).performClick();
        String toast = awaitToast();
        String prefix = activity.getString(R.string.text_image_saved_success);
        assertTrue(toast, toast.startsWith(prefix));
        // The success toast ends with the saved file's path, so cutting off the prefix gives the
        // path, which must name a non-empty file.
        assertTrue(new File(toast.substring(prefix.length())).length() > 0);

        // After this inherited call, a second save on the same screen is expected to toast the
        // save error.
        serve(1);
        activity.findViewById(R.id.save_btn).performClick();
        assertEquals(activity.getString(R.string.text_image_saved_error), awaitToast());
    }

    @Test
    public void wallpaperAsksThenSetsThePicture() throws Exception {
        showPicture(true);
        activity.findViewById(R.id.wallpaper_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_wallpaper_no_btn).performClick();
        // Pressing No must leave the system wallpaper unset; settle lets any queued work run
        // before that is checked.
        settle();
        assertNull(WallpaperManager.getInstance(activity).getWallpaperFile(WallpaperManager.FLAG_SYSTEM));

        activity.findViewById(R.id.wallpaper_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_wallpaper_yes_btn).performClick();
        assertEquals(activity.getString(R.string.text_set_wallpaper_success), awaitToast());
        assertNotNull(WallpaperManager.getInstance(activity).getWallpaperFile(WallpaperManager.FLAG_SYSTEM));

        serve(1);
        activity.findViewById(R.id.wallpaper_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_wallpaper_yes_btn).performClick();
        assertEquals(activity.getString(R.string.text_set_wallpaper_error), awaitToast());
    }

    @Test
    public void shareStartsAChooserWithThePictureAndTheStoreLink() throws Exception {
        showPicture(true);
        activity.findViewById(R.id.share_btn).performClick();
        ShadowActivity shadow = shadowOf(activity);
        idleUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must end with the store details link for this package, and the stream
        // URI must resolve through FileHelper to a non-empty file.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + activity.getPackageName()));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(new com.priralin.dailyconfesson.util.FileHelper(activity).getRealPathFromUri(stream)).length() > 0);

        serve(1);
        activity.findViewById(R.id.share_btn).performClick();
        // A failed share is expected to toast the same wallpaper error text that the wallpaper
        // test checks.
        assertEquals(activity.getString(R.string.text_set_wallpaper_error), awaitToast());
    }

    /** Answers the permission request the dialog's Okay made, as the system would. */
    private void answerPermission(boolean grant) {
        // Finds the permission dialog by its fragment tag, checks that its button reads Okay and
        // clicks it; the click must request the write storage permission first.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("frag_Permission");
        Dialog shown = dialog.getDialog();
        assertEquals(activity.getString(R.string.permission_okay), ((TextView) shown.findViewById(R.id.txtOkay)).getText().toString());
        shown.findViewById(R.id.txtOkay).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Robolectric records the request without answering it, so the answer is delivered by
        // calling onRequestPermissionsResult with the recorded code and permissions and the chosen
        // result twice.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result, result});
    }

    @Test
    public void withoutPermissionTheDialogAsksAndAGrantSaves() {
        showPicture(false);
        activity.findViewById(R.id.save_btn).performClick();
        // settle lets the permission dialog fragment be added before answerPermission looks it up
        // by tag.
        settle();
        answerPermission(true);
        assertTrue(awaitToast().startsWith(activity.getString(R.string.text_image_saved_success)));
    }

    @Test
    public void aDeniedPermissionToastsWhy() {
        showPicture(false);
        activity.findViewById(R.id.share_btn).performClick();
        settle();
        answerPermission(false);
        // A denial is expected to toast the deny message at once, so the latest toast is read
        // without waiting.
        assertEquals(activity.getString(R.string.permission_deny_msg), ShadowToast.getTextOfLatestToast());
    }
}
