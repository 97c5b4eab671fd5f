/*
 * Builds and posts a notification each time its broadcast arrives. The tap intent carries a flag
 * extra and today's date as "yyyy-MM-dd" in the device's default time zone. On Android 8 and later
 * the channel is created before the builder, because builders there need a channel id.
 */
package com.priralin.dailyconfesson.alarmrecievers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.priralin.dailyconfesson.MainActivity;
import com.priralin.dailyconfesson.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fired by the daily morning alarm: posts a notification whose tap opens MainActivity on that
 * day's picture.
 */
public class DailyAMAlarmReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "morning_picture";
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent mainIntent = new Intent(context, MainActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP hands the
		// intent to a MainActivity already on top instead of creating another.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mainIntent.putExtra("get_morning_blessing_extra", true);
		mainIntent.putExtra("alarm_date_extra", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so the tap always carries the newest date.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists is allowed, so this runs on every alarm.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.notification_text))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		// Because the id is fixed, each new notification replaces an earlier one that is still
		// showing.
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
