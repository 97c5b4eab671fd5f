/*
 * Starts the main screen under Robolectric and checks that it opens with a strip of three labelled
 * tabs, Today first, with the Today and Yesterday choices visible.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThreeTabsAndTheTodayChoice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks that setup left on the main looper, so views shown only after those tasks
        // are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The tab views are read from the first child of the tabs view, not from the tabs view
        // itself, so the count and labels come from that inner group.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Today", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Popular", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("Favourites", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertTrue(activity.findViewById(R.id.todayBtn).isShown());
        assertTrue(activity.findViewById(R.id.yesterdayBtn).isShown());
    }
}
