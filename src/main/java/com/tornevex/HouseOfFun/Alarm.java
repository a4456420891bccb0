/*
 * Schedules and delivers hourly-bonus alarms through one broadcast receiver, which either posts a
 * local notification or refreshes the collect-hourly home-screen widget. onReceive picks the
 * branch by whether the intent carries a "message" extra, and only SetAlarmNotification adds one.
 * Notification alarms fire once under request code NOTIFICATION_ID. Widget alarms repeat every
 * minute under WIDGET_ID until the stored timestamp passes, and CancelAlarm stops either kind by
 * request code. Widget state reaches CollectHourlyWidgetProvider through the "HOFActivity" shared
 * preferences, which also hold the mute flag read at delivery. Entry points without a Context
 * parameter, apart from the m_isHofActive accessors, rely on HOFActivity.GetHOFActivity() for one.
 */
package com.tornevex.HouseOfFun;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.tornevex.HouseOfFun.util.CollectHourlyWidgetProvider;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver {

	private static final String TAG = "HourlyBonus";

	/**
	 * Serves both as the alarm request code and as the notification ID, so a new hourly-bonus
	 * notification replaces the previous one and a new alarm replaces the pending one.
	 */
	private static int NOTIFICATION_ID = 1;

	/**
	 * Never assigned in this class, so it keeps the default 0. Widget alarms therefore use request
	 * code 0, which keeps their PendingIntent distinct from the notification one under request
	 * code 1.
	 */
	private static int WIDGET_ID;

	/**
	 * Key of the mute flag in the "HOFActivity" preferences; StartNotificationHOF writes it and
	 * onReceiveNotification reads it when a notification is delivered.
	 */
	static String PROPERTY_NOTIFICATION_MUTE="hof_mute_local_notofocation";

	/**
	 * Set from outside through SetIsHofActive. While it is true and the app process is listed as
	 * running, onReceive drops every alarm, notification and widget alike.
	 */
	private static boolean m_isHofActive = false;

	public static boolean GetIsHofActive() {
		return m_isHofActive;
	}

	public static void SetIsHofActive(boolean isHofActive) {
		m_isHofActive = isHofActive;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Alarm Hourly bonus onReceive");
		// Don't show the alarm while the app is in the foreground
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans the running processes for this package's own process; m_isHofActive is consulted
		// only when that process is found.
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		for (int i = 0; i < procInfos.size(); i++)
		{
			if (procInfos.get(i).processName.equals(context.getPackageName()))
			{
				Log.i(TAG, "Alarm HOF is Running");
				if (m_isHofActive)
				{
					Log.i(TAG, "Alarm HOF is in ForeGround");
					return;
				}
			}
		}
		// Intents without extras are ignored. The presence of the "message" key alone decides the
		// branch, so a notification alarm whose message was null still goes to
		// onReceiveNotification.
		if (intent != null && intent.getExtras() != null)
		{
			if (intent.getExtras().containsKey("message"))
			{
				onReceiveNotification(context, intent);
			}
			else
			{
				onReceiveWidget(context, intent);
			}
		}
	}

	private void onReceiveNotification(final Context context, final Intent intent)
	{
		try
		{
			Log.i(TAG, "Alarm Hourly bonus is availiable!!!");
			boolean is_use_sound = true;
			SharedPreferences settings = context.getSharedPreferences("HOFActivity", Context.MODE_PRIVATE);
			boolean is_mute = settings.getBoolean(PROPERTY_NOTIFICATION_MUTE, false);
			// Mute only silences the sound between 23:00 and 05:59. For example, hour 22 keeps the
			// sound, while hours 23 and 5 drop it; vibration and the notification itself are
			// unaffected.
			if (is_mute)
			{
				Calendar c = Calendar.getInstance();
				int hour = c.get(Calendar.HOUR_OF_DAY);
				Log.i(TAG, "now " + hour + " hours");
				is_use_sound = (hour >= 6 && hour < 23);
				if (!is_use_sound)
				{
					Log.i(TAG, "is_use_sound = false");
				}
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder
					.setSmallIcon(Utility.getSmallNotificationIcon())
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
					.setColor(context.getResources().getColor(R.color.notification_icon_color));
			builder.setVibrate(new long[]{100, 300});
			// From API 26 a notification needs a channel; the channel is registered under
			// "hof_local_push", and the builder below must name that same ID.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (hof_channel == null)
				{
					String NOTIFICATION_CHANNEL_ID = "hof_local_push";
					String channelName = "Slots - House of Fun";
					hof_channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.createNotificationChannel(hof_channel);
				}
				builder.setChannelId("hof_local_push");
			}
			// The title falls back to the app name when missing or empty. The message is used as
			// given, both as the short text and as the expanded big text.
			String message = intent.getExtras().getString("message");
			String title = intent.getExtras().getString("title");
			if (title == null || title.isEmpty()) {
				title = context.getResources().getString(R.string.app_name);
			}
			builder
					.setContentTitle(title)
					.setContentText(message);
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			// Tapping the notification opens HOFActivity, and auto-cancel removes the notification
			// on that tap.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, HOFActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			builder.setAutoCancel(true);
			if (is_use_sound)
			{
				// The sound is addressed as an android.resource URI built from the package name
				// and the raw resource ID.
				builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.internal_hourly_bonus));
			}
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting under NOTIFICATION_ID replaces any hourly-bonus notification still showing.
			notificationManager.notify(NOTIFICATION_ID, builder.build());
		}
		catch (Exception e)
		{
			// Any failure while building or posting is only logged, and no notification appears.
			SentryLogcatAdapter.e(TAG, "Alarm has failed: " + e.toString());
		}
	}

	/**
	 * Instance field, null in each new receiver instance until a notification is built there on
	 * API 26 or higher.
	 */
	NotificationChannel hof_channel = null;

	/**
	 * Missing extras read as 0, false or null. The state is stored and the widget redrawn before
	 * the expiry check, so the first tick after the timestamp still draws the final state and then
	 * stops the repeating alarm.
	 */
	private void onReceiveWidget(Context context, Intent intent)
	{
		Log.i(TAG, "Alarm Hourly bonus Widget update");

		long timestamp = intent.getExtras().getLong("timestamp");
		String amountCoins = intent.getExtras().getString("amountCoins");
		int currentStep = intent.getExtras().getInt("currentStep");
		boolean isIncrease = intent.getExtras().getBoolean("isIncrease");
		boolean isTurbo = intent.getExtras().getBoolean("isTurbo");
		String autoCollect = intent.getExtras().getString("autoCollect");

		CollectHourlyWidgetUpdate(context, timestamp, amountCoins, currentStep, isIncrease, isTurbo, autoCollect);

		if (System.currentTimeMillis() > timestamp)
		{
			CancelAlarm(context, WIDGET_ID);
		}
	}

	/**
	 * Arms a one-shot RTC_WAKEUP alarm the given number of seconds from now; for example, seconds
	 * = 3600 fires about 3,600,000 ms later. The product is computed in int, so seconds must stay
	 * below 2,147,484 for the delay to stay positive.
	 */
	public static void SetAlarmNotification(Context context, int seconds, String message, String title)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, Alarm.class);
		intent.putExtra("message", message);
		intent.putExtra("title", title);

		// FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
		// request code, so the latest message and title win.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		// set() is inexact from API 19, so delivery may come somewhat after the requested time.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, pendingIntent);
	}

	/**
	 * Arms a repeating RTC_WAKEUP alarm whose first tick is immediate and whose later ticks come
	 * every 60,000 ms. It runs until CancelAlarm is called with WIDGET_ID, which onReceiveWidget
	 * does once the timestamp has passed.
	 */
	public static void SetAlarmWidgetUpdate(Context context, long timestamp, String amountCoins, int currentStep,
											 boolean isIncrease, boolean isTurbo, String autoCollect)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, Alarm.class);
		intent.putExtra("timestamp", timestamp);
		intent.putExtra("amountCoins", amountCoins);
		intent.putExtra("currentStep", currentStep);
		intent.putExtra("isIncrease", isIncrease);
		intent.putExtra("isTurbo", isTurbo);
		intent.putExtra("autoCollect", autoCollect);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, WIDGET_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 1000, pendingIntent);
		Log.i(TAG, "Alarm SetAlarmWidgetUpdate End");
	}

	/**
	 * The intent carries no extras, yet it still matches the scheduled one, because PendingIntent
	 * identity compares the target class, request code and filter fields but not extras.
	 */
	public static void CancelAlarm(Context context, int requestCode)
	{
		Intent intent = new Intent(context, Alarm.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Cancels before re-arming, so only one notification alarm is pending at a time. The mute flag
	 * is stored with a synchronous commit and read when the alarm fires, so the value from the
	 * latest call applies.
	 */
	public static void StartNotificationHOF(String message, String title, int seconds, boolean is_mute)
	{
		Log.i(TAG, "Alarm seconds to hourly bonus is " + seconds+ " is_mute = "+is_mute);
		Context context = HOFActivity.GetHOFActivity().getApplicationContext();
		CancelAlarm(context, NOTIFICATION_ID);
		SetAlarmNotification(context, seconds, message, title);

		SharedPreferences settings = HOFActivity.GetHOFActivity().getSharedPreferences("HOFActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PROPERTY_NOTIFICATION_MUTE,is_mute);
		editor.commit();
	}

	/**
	 * Removes only the pending alarm; a notification already on screen stays.
	 */
	public static void StopHourlyBonusNotificationHOF()
	{
		Log.i(TAG, "Alarm StopHourlyBonusNotificationHOF");
		Context context = HOFActivity.GetHOFActivity().getApplicationContext();
		CancelAlarm(context, NOTIFICATION_ID);
	}

	public static void StartCollectHourlyWidgetNotification(String json)
	{
		Log.i(TAG, "Alarm StartCollectHourlyWidgetNotification");
		Context context = HOFActivity.GetHOFActivity().getApplicationContext();
		// Any earlier widget alarm is cancelled first, so a new state replaces the old schedule.
		CancelAlarm(context, WIDGET_ID);
		try
		{
			JSONObject jsonObject = new JSONObject(json);

			// Missing fields read as 0, an empty string or false, so a missing timestamp never
			// arms the alarm.
			long timestamp = jsonObject.optLong("timestamp");
			String amountCoins = jsonObject.optString("amountCoins");
			int currentStep = jsonObject.optInt("currentStep");
			boolean isIncrease = jsonObject.optBoolean("isIncrease");
			boolean isTurbo = jsonObject.optBoolean("isTurbo");
			JSONArray autoCollect = jsonObject.optJSONArray("autoCollect");

			// Only a future timestamp arms the minute ticker. For example, one 30 minutes ahead
			// yields about 30 ticks before the first tick past it stops the alarm. Either way, the
			// widget is redrawn right away with the parsed state.
			if (timestamp > System.currentTimeMillis())
			{
				SetAlarmWidgetUpdate(context, timestamp, amountCoins, currentStep, isIncrease, isTurbo, autoCollect.toString());
			}

			CollectHourlyWidgetUpdate(context, timestamp, amountCoins, currentStep, isIncrease, isTurbo, autoCollect.toString());
		}
		catch (JSONException e)
		{
			// When the JSON cannot be parsed, the widget alarm stays cancelled and the stored
			// widget state is left as it was.
			SentryLogcatAdapter.e(TAG, "StartCollectHourlyWidgetNotification parse JSON failed: " + e.toString());
		}
	}

	private static void CollectHourlyWidgetUpdate(Context context, long timestamp, String amountCoins, int currentStep,
												  boolean isIncrease, boolean isTurbo, String autoCollect)
	{
		// Writes every state field under CollectHourlyWidget keys in the "HOFActivity"
		// preferences. It then sends an explicit ACTION_APPWIDGET_UPDATE broadcast to
		// CollectHourlyWidgetProvider.
		Log.i(TAG, "Alarm CollectHourlyWidgetUpdate");

		SharedPreferences settings = context.getSharedPreferences("HOFActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("CollectHourlyWidgetTimestamp", timestamp);
		editor.putString("CollectHourlyWidgetAmount", amountCoins);
		editor.putInt("CollectHourlyWidgetCurrentStep", currentStep);
		editor.putBoolean("CollectHourlyWidgetIsIncrease", isIncrease);
		editor.putBoolean("CollectHourlyWidgetIsTurbo", isTurbo);
		editor.putString("CollectHourlyWidgetAutoCollect", autoCollect);
		// Stored before the redraw is asked for, so the provider reads the new state.
		editor.commit();

		Intent intentUpdate = new Intent(context, CollectHourlyWidgetProvider.class);
		intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		context.sendBroadcast(intentUpdate);

		Log.i(TAG, "Alarm CollectHourlyWidgetUpdate END");
	}

	/** Returns a comma-separated list with one name per placed collect hourly widget */
	public static String GetCollectHourlyWidgetNames()
	{
		Context context = HOFActivity.GetHOFActivity().getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, CollectHourlyWidgetProvider.class));
		String[] names = new String[ids.length];
		// Each entry is the same literal, so only the count carries information. Two placed
		// widgets give "CollectHourlyWidget,CollectHourlyWidget", and none gives an empty string.
		for (int i = 0; i < ids.length; i++) names[i] = "CollectHourlyWidget";
		return String.join(",", names);
	}

	/**
	 * Does nothing below API 26 or when the launcher cannot pin widgets. The PendingIntent is the
	 * success callback, broadcast to CollectHourlyWidgetProvider after the user accepts the pin.
	 */
	public static void RequestToAddCollectHourlyWidget()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Context context = HOFActivity.GetHOFActivity().getApplicationContext();
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			if (appWidgetManager.isRequestPinAppWidgetSupported())
			{
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(HOFActivity.GetHOFActivity(), CollectHourlyWidgetProvider.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				appWidgetManager.requestPinAppWidget(new ComponentName(context, CollectHourlyWidgetProvider.class), null, pendingIntent);
			}
		}
	}

}
