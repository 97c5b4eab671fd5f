/*
 * Covers the Today tab: the day's picture, its likes and comments, and what posting and liking do
 * for signed-in and signed-out users. Tests put data on the test server with the inherited call
 * helper before start builds the main screen, then pick Today or Yesterday and read the views; the
 * server's state is checked back through call as well. Picture ids follow dates, so 2 is today's
 * and 1 yesterday's in these calls. The comment helpers read scroll_container, whose children each
 * hold a comment_tv and a username_tv.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.dailyconfesson.model.CurrentUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Today tab on the main screen: the day's picture, its comments and its likes. */
public class TodayTest extends AppTest {

    /**
     * Set by start, or directly by the test that keeps its own controller; text, commentAt and
     * commentCount read from it.
     */
    private MainActivity activity;

    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work queued during setup before the test goes on.
        settle();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String commentAt(int index) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.scroll_container)).getChildAt(index)
                .findViewById(R.id.comment_tv)).getText().toString();
    }

    private int commentCount() {
        return ((ViewGroup) activity.findViewById(R.id.scroll_container)).getChildCount();
    }

    /** Taps Today or Yesterday and waits for the picture and its comments. */
    private void pick(int button) {
        activity.findViewById(button).performClick();
        // The picture arrives in the background; settle then lets the likes and comments that
        // follow it be filled in.
        idleUntil(() -> ((ImageView) activity.findViewById(R.id.blessing_image)).getDrawable() != null);
        settle();
    }

    private int serverComments(String date) throws Exception {
        // Counts the comments the server holds for a date's morning picture, whatever the screen
        // shows.
        return call("picture", "show_date", date, "show_time", "morning").getJSONObject("pic").getJSONArray("comments").length();
    }

    @Test
    public void todayAndYesterdayShowTheirPictureLikesAndCommentsNewestFirst() throws Exception {
        CurrentUser ann = signIn("ann");
        String annId = String.valueOf(ann.getId());
        call("comment", "user_id", annId, "picture_id", "2", "content", "older");
        // Sleeps over a second so the two comments get different times and the newest-first order
        // has something to go on.
        Thread.sleep(1100);
        call("comment", "user_id", annId, "picture_id", "2", "content", "newer");
        call("like", "user_id", annId, "picture_id", "2");
        call("comment", "user_id", annId, "picture_id", "1", "content", "from yesterday");
        start();

        pick(R.id.todayBtn);
        // One like and two comments, with newer above older.
        assertEquals("1", text(R.id.image_likes_count));
        assertEquals(2, commentCount());
        assertEquals("newer", commentAt(0));
        assertEquals("older", commentAt(1));

        // Back returns from the picture to the day choice, so Yesterday is shown again.
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.yesterdayBtn).isShown());
        pick(R.id.yesterdayBtn);
        assertEquals(1, commentCount());
        assertEquals("from yesterday", commentAt(0));
    }

    @Test
    public void aDateWithNoPictureClosesTheWaitAndTakesNoComment() throws Exception {
        signIn("hal");
        // After this inherited call no picture is expected for today: the wait dialog must close
        // and buttons_block stay invisible.
        serve(1);
        start();
        activity.findViewById(R.id.todayBtn).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        idleUntil(() -> !wait.isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttons_block).getVisibility());

        ((TextView) activity.findViewById(R.id.comments_et)).setText("Amen");
        activity.findViewById(R.id.post_comment_btn).performClick();
        // Posting with no picture loaded must not leave a wait dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void thirdPickAsksForTheAdAndWithoutOneLoadsThePicture() {
        // Starting at 2 makes this pick the third; InterstitialAd here never reports an ad as
        // loaded, so the picture still loads and the counter ends at 3.
        MainActivity.clickCountForAds = 2;
        start();
        pick(R.id.todayBtn);
        assertEquals(3, MainActivity.clickCountForAds);
    }

    @Test
    public void signedInCommentIsSentClearedAndShownOnTop() throws Exception {
        signIn("José");
        start();
        pick(R.id.todayBtn);
        TextView box = activity.findViewById(R.id.comments_et);

        // Blank text only toasts text_enter_comment.
        box.setText("   ");
        activity.findViewById(R.id.post_comment_btn).performClick();
        assertEquals(activity.getString(R.string.text_enter_comment), ShadowToast.getTextOfLatestToast());

        // This text is expected to be held back: nothing reaches the server and the box keeps it.
        box.setText("You IDIOT");
        activity.findViewById(R.id.post_comment_btn).performClick();
        settle();
        assertEquals(0, serverComments(TODAY));
        assertEquals("You IDIOT", box.getText().toString());

        // Text beyond ASCII must be posted, shown first under the user's name, cleared from the
        // box and stored once on the server.
        box.setText("Gracias, señor ✝");
        activity.findViewById(R.id.post_comment_btn).performClick();
        idleUntil(() -> commentCount() > 0);
        assertEquals("Gracias, señor ✝", commentAt(0));
        assertEquals("José", ((TextView) ((ViewGroup) activity.findViewById(R.id.scroll_container)).getChildAt(0)
                .findViewById(R.id.username_tv)).getText().toString());
        assertEquals("", box.getText().toString());
        assertEquals(1, serverComments(TODAY));
    }

    @Test
    public void aCommentRefusedAfterTheScreenClosedClosesItsWait() throws Exception {
        signIn("ida");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        settle();
        pick(R.id.todayBtn);
        // After this call the comment is expected to be refused; the screen is destroyed while its
        // wait shows, the wait must close then, and settle lets the remaining work run after
        // destruction.
        serve(1);
        ((TextView) activity.findViewById(R.id.comments_et)).setText("Amen");
        activity.findViewById(R.id.post_comment_btn).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        assertFalse(wait.isShowing());
        settle();
    }

    @Test
    public void likeTogglesOnTheServerAndTheCount() throws Exception {
        CurrentUser cy = signIn("cy");
        start();
        pick(R.id.todayBtn);

        // The count reads 1 after a like and becomes empty, not 0, after the second click;
        // has_liked on the server must follow each step.
        activity.findViewById(R.id.like_btn).performClick();
        idleUntil(() -> text(R.id.image_likes_count).equals("1"));
        assertTrue(call("has_liked", "picture_id", "2", "user_id", String.valueOf(cy.getId())).getBoolean("liked"));

        activity.findViewById(R.id.like_btn).performClick();
        idleUntil(() -> text(R.id.image_likes_count).isEmpty());
        assertFalse(call("has_liked", "picture_id", "2", "user_id", String.valueOf(cy.getId())).getBoolean("liked"));
    }

    @Test
    public void withoutAUserLikeAndCommentAskToSignUpOrLogIn() {
        start();
        pick(R.id.todayBtn);
        activity.findViewById(R.id.like_btn).performClick();
        // Like without a user opens the sign-up-or-login dialog; it is dismissed so the next check
        // reads the dialog that tapping the comment box opens.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.reg_user_btn));
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.comments_et).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.login_user_btn));
    }
}
