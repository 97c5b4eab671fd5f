/*
 * Checks the morning notification alarm and the settings dialog that sets its hour, under
 * Robolectric. The hour is read back from the shared preferences file daily_verses_preferences
 * under morning_time, taking 9 when nothing is stored, and alarms are inspected through the shadow
 * alarm manager, with each trigger time turned into an hour in the default time zone. The settings
 * helper opens the dialog, asserts which spinner row it opens on, picks a row and presses OK or
 * Cancel. The last test fires the alarm and follows the notification's tap intent back into the
 * activity.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Spinner;

import com.priralin.dailyconfesson.util.Helper;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The morning hour setting and the morning notification. */
public class SettingsTest extends AppTest {

    private ActivityController<MainActivity> controller;

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
    }

    private int storedHour() {
        return controller.get().getSharedPreferences("daily_verses_preferences", 0).getInt("morning_time", 9);
    }

    private static int hourOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The trigger time is read with a default Calendar, so the hour is the local hour of day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.getTriggerAtMs());
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /** Opens the settings dialog, checks the row it opens on, picks a row and presses a button. */
    private void settings(int expectedRow, int row, int button) {
        controller.get().findViewById(R.id.settings_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.am_notif_spinner);
        // The row the spinner opens on reflects the stored hour, so it is checked before the
        // selection changes.
        assertEquals(expectedRow, spinner.getSelectedItemPosition());
        spinner.setSelection(row);
        dialog.findViewById(button).performClick();
    }

    @Test
    public void firstStartSchedulesNineAndTheDialogChangesOrCancelsTheAlarm() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // With nothing stored, the first start sets one daily RTC_WAKEUP alarm at hour 9.
        assertEquals(9, hourOf(alarm));

        // The dialog opens on row 5, which stands for 9; picking row 1 and OK stores 5 and leaves
        // a single alarm, now at hour 5.
        settings(5, 1, R.id.settings_ok_btn);
        assertEquals(5, storedHour());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(5, hourOf(alarms().peekNextScheduledAlarm()));

        // Cancel keeps hour 5 although row 3 was picked, so the next opening is again on row 1.
        settings(1, 3, R.id.settings_cancel_btn);
        assertEquals(5, storedHour());

        // Row 0 stores hour 0 and leaves no alarm, and the dialog then opens on row 0.
        settings(1, 0, R.id.settings_ok_btn);
        assertEquals(0, storedHour());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        settings(0, 0, R.id.settings_cancel_btn);
    }

    @Test
    public void storedHourMapsBackToItsRow() {
        // The rows come from the app's resources, so these pairs tie hours to rows: 0 to row 0, 5
        // to row 1, 9 to row 5, 11 to row 7, matching the rows the dialog opened on above.
        String[] rows = controller().getResources().getStringArray(R.array.am_values_arr);
        assertEquals(0, Helper.getAMSpinnerSelection(rows, 0));
        assertEquals(1, Helper.getAMSpinnerSelection(rows, 5));
        assertEquals(5, Helper.getAMSpinnerSelection(rows, 9));
        assertEquals(7, Helper.getAMSpinnerSelection(rows, 11));
    }

    /**
     * Builds a fresh main screen and keeps its controller in the field, so alarms() and newIntent
     * reach the same activity.
     */
    private MainActivity controller() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void theAlarmPostsANotificationWhoseTapLoadsThatDaysPicture() {
        MainActivity activity = controller();
        // Firing the scheduled alarm must post exactly one notification, on the first notification
        // channel the app created.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        settle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getActiveNotifications().length);
        Notification notification = shadowOf(notifications).getActiveNotifications()[0].getNotification();
        assertEquals(notification.getChannelId(), notifications.getNotificationChannels().get(0).getId());

        // The tap intent must target MainActivity with the morning flag and today's date;
        // delivering it through newIntent must then load the picture.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("get_morning_blessing_extra", false));
        assertEquals(TODAY, tap.getStringExtra("alarm_date_extra"));

        controller.newIntent(tap);
        idleUntil(() -> ((ImageView) activity.findViewById(R.id.blessing_image)).getDrawable() != null);
    }
}
