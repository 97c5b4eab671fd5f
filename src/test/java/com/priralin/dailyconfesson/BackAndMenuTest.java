/*
 * Drives MainActivity's back handling and the screens reached from it. Back from an open picture
 * returns to the choice screen; back there offers the rate-me dialog unless the date under
 * rate_app_date in PREF_RATE_APP is recent enough, then a two-second press-again toast, then
 * finishes. The menu test also builds the archive, month grid and pager activities.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.util.Utils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Privacy policy, back on the main screen with the rate-me dialog, and the menu block. */
public class BackAndMenuTest extends AppTest {

    private MainActivity start() {
        // backPress is static and shared by every MainActivity, so it is cleared to start each
        // activity with no presses counted.
        MainActivity.backPress = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static SharedPreferences ratePrefs(Activity activity) {
        return activity.getSharedPreferences("PREF_RATE_APP", 0);
    }

    private static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        // Formats in English with Utils.DATE_FORMAT, the app's date format; e.g. daysAgo(3) is
        // three calendar days before now.
        return new SimpleDateFormat(Utils.DATE_FORMAT, Locale.ENGLISH).format(calendar.getTime());
    }

    @Test
    public void privacyButtonOpensThePolicyFromTheAssets() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.btn_privacy).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        WebView web = policy.findViewById(R.id.webviewPolicy);
        // The policy page is loaded from the bundled asset, and that asset holds the words Privacy
        // Policy.
        assertEquals("file:///android_asset/privacypolicy.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = policy.getAssets().open("privacypolicy.html")) {
            assertTrue(new String(page.readAllBytes()).contains("Privacy Policy"));
        }
    }

    @Test
    public void backShowsTheChoiceThenAsksForARating() {
        MainActivity activity = start();
        activity.findViewById(R.id.todayBtn).performClick();
        idleUntil(() -> ((ImageView) activity.findViewById(R.id.blessing_image)).getDrawable() != null);

        // The first back only leaves the picture for the choice buttons; the activity keeps
        // running.
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.todayBtn).isShown());
        assertFalse(activity.isFinishing());

        // No rate date is stored yet, so this back opens the rate dialog; Not now records today as
        // the rate date.
        activity.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.btnNotNow).performClick();
        assertEquals(Utils.getCurrentData(), ratePrefs(activity).getString("rate_app_date", null));

        // With the dialog answered, back shows the press-again toast and a second back within the
        // window finishes.
        activity.onBackPressed();
        assertEquals("Press Again to exit App", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pressAgainWindowClosesAfterTwoSeconds() {
        MainActivity activity = start();
        // A rate date of today keeps the dialog away, so this back only opens the press-again
        // window.
        ratePrefs(activity).edit().putString("rate_app_date", daysAgo(0)).commit();
        activity.onBackPressed();
        // Running the main looper 2.1 seconds ahead lets the window lapse, so the next back starts
        // it again rather than finishing.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rateOpensTheStoreAndExitCloses() {
        MainActivity activity = start();
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRateApp).performClick();
        // Rate starts an activity whose data URI ends with the store details path for this
        // package; afterwards back finishes at once.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("details?id=" + activity.getPackageName()));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity other = start();
        // The second activity clears key_user_liked_app in daily_verses_preferences; back then
        // shows the dialog, and Exit finishes.
        other.getSharedPreferences("daily_verses_preferences", 0).edit().putBoolean("key_user_liked_app", false).commit();
        other.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnExitApp).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void theRatingIsAskedAgainAfterThreeThenSevenThenThirtyDays() {
        MainActivity activity = start();
        SharedPreferences prefs = ratePrefs(activity);
        // Each pair is the wait in days and the next wait expected under diff_to_show_dialog: 3
        // leads to 7, 7 to 30, and 30 stays 30.
        int[][] waitAndNext = {{3, 7}, {7, 30}, {30, 30}};
        for (int[] step : waitAndNext) {
            // One day short of the wait, back must create no new dialog, so the latest dialog
            // stays the same.
            prefs.edit().putString("rate_app_date", daysAgo(step[0] - 1)).commit();
            Dialog before = ShadowDialog.getLatestDialog();
            MainActivity.backPress = 0;
            activity.onBackPressed();
            assertEquals(before, ShadowDialog.getLatestDialog());

            // On the day the wait ends the dialog shows; the default 3 in getInt applies only if
            // nothing was written.
            prefs.edit().putString("rate_app_date", daysAgo(step[0])).commit();
            activity.onBackPressed();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals(step[1], prefs.getInt("diff_to_show_dialog", 3));
        }
        // getDaysDiff counts days between two formatted dates: thirty days back to now gives 30.
        assertEquals(30, Utils.getDaysDiff(daysAgo(30), Utils.getCurrentData()));
    }

    /**
     * The menu block starts hidden and each menu_btn tap flips it.
     */
    private static void assertMenuToggles(Activity activity) {
        View block = activity.findViewById(R.id.right_block);
        assertEquals(View.GONE, block.getVisibility());
        activity.findViewById(R.id.menu_btn).performClick();
        assertEquals(View.VISIBLE, block.getVisibility());
        activity.findViewById(R.id.menu_btn).performClick();
        assertEquals(View.GONE, block.getVisibility());
    }

    @Test
    public void menuButtonShowsAndHidesTheBlockOnEveryScreen() {
        assertMenuToggles(start());
        assertMenuToggles(Robolectric.buildActivity(ArchiveActivity.class).setup().get());
        ArrayList<BlessingPicture> pictures = new ArrayList<>();
        pictures.add(new BlessingPicture("2", TODAY + "_morning.png", "", TODAY, "morning", new ArrayList<>(), new ArrayList<>()));
        // The month grid and pager are built from hand-made intents carrying one picture instead
        // of being opened from other screens.
        Intent grid = new Intent().putExtra("archive_year_extra", "2026").putExtra("archive_month_extra", "DEC")
                .putParcelableArrayListExtra("archive_pics_list_extra", pictures);
        assertMenuToggles(Robolectric.buildActivity(ArchiveGridActivity.class, grid).setup().get());
        Intent pager = new Intent().putExtra("image_position_extra", 0).putParcelableArrayListExtra("pics_array_extra", pictures);
        assertMenuToggles(Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get());
    }
}
