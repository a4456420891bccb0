/*
 * Turns incoming message bundles into posted notifications and keeps the launcher badge in step
 * with them. Each notification posted while the app is not active gets a random id, which is
 * appended to a list stored as a JSON array in the HOFActivity preferences. The badge shows that
 * list's size plus a saved inbox counter. The notification's intent carries its id back as
 * deleteNotificationID, and ProcessNotification uses it to drop that id and lower the badge
 * instead of posting. The list is also held in a static Vector, so each change reads the
 * preferences first and writes them back afterwards.
 */
package com.tornevex.HouseOfFun;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.AnanasApplication;
import com.tornevex.HouseOfFun.Targets.TargetsManager;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Random;
import java.util.Vector;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;

public class FCMNotificationHelper {	
	
	private static final String IMAGE_URL_KEY = "image_url";
	private static final String SMALL_IMAGE_URL_KEY = "small_image_url";
	private static final String COLORED_TEXT_KEY = "colored_text";
	private static final Boolean IS_RICH_NOTIFICATIONS_ENABLED = false;	

	private static final String PROPERTY_NOTIFICATION_STATUS = "hof_notification_status";
	private static final String PROPERTY_NOTIFICATION_COUNTER = "hof_notification_counter";
	private static final String PROPERTY_NOTIFICATION_LIST = "hof_notification_list";

	/**
	 * Created lazily by Get(). Constructing it is what sets s_context, which ProcessNotification
	 * reads.
	 */
	static FCMNotificationHelper s_notifHelper = null;
	static Context s_context;

	private static final String NOTIFICATION_CHANNEL_ID = "default";
	private static final String NOTIFICATION_CHANNEL_NAME = "HoF push notifications";

	/**
	 * While true, posted notifications are not cached or counted on the badge, and delete intents
	 * are not handled here.
	 */
	private static boolean s_isHofActive = false;
	public static void SetIsHofActive(boolean isActive) {
		FCMNotificationHelper.s_isHofActive = isActive;
	}

	/**
	 * In-memory copy of the stored id list. It is rebuilt from preferences before each change, so
	 * the stored JSON decides the contents.
	 */
	private static Vector<Integer> s_notificationsList = new Vector<Integer>();
	
	private static boolean sNotificationEnabled = true;
	
	private FCMNotificationHelper(Context context) {
		s_context = context;
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	static FCMNotificationHelper Get() {
		if (s_notifHelper == null) {
			s_notifHelper = new FCMNotificationHelper(AnanasApplication.getAnanasAppContext());
		}
		return s_notifHelper;
	}

	/**
	 * The flag is kept both in the static field and in preferences. ProcessNotification reloads it
	 * from preferences, so the stored value is the one that counts.
	 */
	public static void SetNotificationStatus(boolean notificationEnabled, Context context) {
		sNotificationEnabled = notificationEnabled;
		
		SharedPreferences.Editor editor = context.getSharedPreferences("HOFActivity", Context.MODE_PRIVATE).edit();
	    editor.putBoolean(PROPERTY_NOTIFICATION_STATUS, sNotificationEnabled);	    
	    editor.commit();
	}
	
	/**
	 * Reads the status from the application context's preferences and returns true when no value
	 * was ever saved.
	 */
	public static boolean GetNotificationStatus(Context context) {
		return AnanasApplication.getAnanasAppContext().getSharedPreferences("HOFActivity", Context.MODE_PRIVATE)
				.getBoolean(PROPERTY_NOTIFICATION_STATUS, true);
	}

	/**
	 * App is subscribed to notifications or not
	 */
	public static boolean AreNotificationsEnabled() {
		// Stays false if the system query throws, so a failure reads as notifications being off.
		boolean enabled = false;
		Context context = AnanasApplication.getAnanasAppContext();
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// NotificationManager.areNotificationsEnabled exists from API 24; earlier versions go
			// through the compat helper.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				enabled = notificationManager.areNotificationsEnabled();
			} else {    // Before Nougat
				enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
			}
		} catch (Exception ex) {
			SentryLogcatAdapter.e("FCM", "Notification status cannot be retrieved: " + ex.toString());
		}
		return enabled;
	}
	
	/**
	 * Redirect to app settings, so user could change notifications state
	 */
	public static void OpenNotificationSettings() {

		try {
			Context context = AnanasApplication.getAnanasAppContext();
			// navigate to settings to enable notification
			Intent i = new Intent();
		    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		    i.setData(Uri.parse("package:" + context.getPackageName()));
		    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
		    // an activity.
		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(i);
		} catch (Exception ex) {
			SentryLogcatAdapter.e("FCM", "Open settings activity failed: " + ex.toString());
		}
	}

	public static void sendToApp(Bundle b, Context c){
		final Intent mainIntent = new Intent();
		mainIntent.setClass(c, HOFActivity.class);
		mainIntent.putExtras(b);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);             
		c.startActivity(mainIntent);
	}

	// return true if we processed the request
	public static boolean CheckDecreaseNotificationCount(Context c, int deleteID)
	{
		// Returns false, so the caller goes on to post, when the app is active or the bundle has
		// no delete id; getInt yields 0 for a missing key.
		if(s_isHofActive || deleteID == 0 )
			return false;

		ReadNotificationsFromSharedPreference(c);
		LogH.i("FCM", "delete notification intent deleteID=" + deleteID);
		// indexOf autoboxes deleteID and searches by value, and remove(index) takes the int
		// overload, so the entry at that position is removed.
		int index = s_notificationsList.indexOf(deleteID);
		if( index != -1 ) {
			s_notificationsList.remove(index);
			WriteNotificationsToSharedPreference(c);

			int count = s_notificationsList.size();
			int badgeNum =  (getSavedInboxCounter(c) + count);
			LogH.d("FCM", "apply badge " + badgeNum);
			if (!TargetsManager.Get().IsInstantApp()) {
				ShortcutBadger.applyCount(c, badgeNum);
			}
		}
		// Returns true for any nonzero id, even one that is not in the list, so a delete intent is
		// never posted as a notification.
		return true;
	}
	
	protected static void ProcessNotification(Bundle b) {		
		// s_context is set only by Get(), so Get() must have run before this is called.
		final Context c = s_context;
		int deleteID = b.getInt("deleteNotificationID");
		if( CheckDecreaseNotificationCount(c, deleteID) )
			return;
		
		final SharedPreferences preferences = c.getSharedPreferences("HOFActivity", Context.MODE_PRIVATE);
		// Get current notification state from preferences
		sNotificationEnabled  = preferences.getBoolean(PROPERTY_NOTIFICATION_STATUS, true);
		String message;
		String title;

		// don't push if option is disabled
		if (!sNotificationEnabled) {
			return;
		}
		
		// Falls back to the "default" key. If both keys are missing, message stays null and
		// postNotification returns without posting.
		message = b.getString("message");
	    if (message == null) {
	        message = b.getString("default");
	    }

		title = b.getString("title");
		if(title == null) {
			title = c.getString(R.string.app_name);
		}
		Intent intent = new Intent(c, HOFActivity.class);
		intent.putExtras(b);
		
		for( String key : b.keySet() ) {
			LogH.i("FCM", String.format("%s=%s", key, b.get(key).toString()));
		}
		
		postNotification(intent, c, message, title, b);		
	}
	
	protected static void postNotification(Intent intent, Context c, String message, String title, Bundle extras) {
		if (message == null) {
			return;
		}

		int notificationId = generateUniqueId();
		// Ids are cached and counted only while the app is not active; the delete extra is
		// attached in both cases.
		if( !s_isHofActive) {
			// cache notification id
			ReadNotificationsFromSharedPreference(c);
			s_notificationsList.add(notificationId);
			WriteNotificationsToSharedPreference(c);

			// apply count to the icon badge
			int count = s_notificationsList.size();
			// For example, an inbox counter of 3 and two cached ids give a badge of 5.
			int badgeNum =  (getSavedInboxCounter(c) + count);
			LogH.d("FCM", "apply badge " + badgeNum);
			if (!TargetsManager.Get().IsInstantApp()) {
				ShortcutBadger.applyCount(c, badgeNum);
			}
		}

		// attach deleteNotificationID to intent to clean up cached notifications
		intent.putExtra("deleteNotificationID", notificationId);

		// Using the notification id as the request code keeps each PendingIntent distinct, so one
		// notification's extras do not replace another's.
		PendingIntent pendingIntent = PendingIntent.getActivity(c, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
		NotificationHelper.createNotification(pendingIntent, c, notificationId, message, title, extras);
	}

	private static int generateUniqueId() {
		Random random = new Random();
		int notificationId;
		// Draws until the value is at least 1, which rejects 0, the value
		// CheckDecreaseNotificationCount treats as "no id".
		do {
			notificationId = random.nextInt();
		}while (notificationId < 1);
		// Redraws while the id is already in the cached list and the current draw is positive.
		while (s_notificationsList.indexOf(notificationId) != -1 && notificationId > 0) {
			notificationId = random.nextInt();
		}		
		return notificationId;
	}

	private static void ReadNotificationsFromSharedPreference(Context c) {
		// Cleared first so the list mirrors the stored array. When nothing is stored, the empty
		// string fails to parse, the exception is logged and the list stays empty.
		s_notificationsList.clear();
		final SharedPreferences sp = c.getSharedPreferences("HOFActivity", Context.MODE_PRIVATE);
		final String notificationsId = sp.getString(PROPERTY_NOTIFICATION_LIST, "");
		try {
			JSONArray arrJ = new JSONArray(notificationsId);
			for( int i = 0; i < arrJ.length(); ++i ) {
				int id = arrJ.getInt(i);
				s_notificationsList.add(id);
			}
			LogH.i("FCM", "Read " + s_notificationsList.size() + " notificationsId: " + arrJ.toString());
		} catch (JSONException e) {
			LogH.e("FCM", "Error");
			e.printStackTrace();
		}
	}

	private static void WriteNotificationsToSharedPreference(Context c) {
		JSONArray arrJ = new JSONArray();
		for( int i = 0; i < s_notificationsList.size(); ++i) {
			arrJ.put(s_notificationsList.get(i));
		}
		LogH.i("FCM", "Wrote " + s_notificationsList.size() + " notificationsId: " + arrJ.toString());
		
		final SharedPreferences preferences = c.getSharedPreferences("HOFActivity", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putString(PROPERTY_NOTIFICATION_LIST, arrJ.toString());
	    // commit writes synchronously, so a following read sees the new list.
	    editor.commit();
	}
	
	public static void ClearNotificationList(Context c) {
		// Clears both the in-memory list and the stored array; the inbox counter is left
		// unchanged.
		s_notificationsList.clear();
		WriteNotificationsToSharedPreference(c);
	}
	
	public static void updateBadge(int value) {
		// Does nothing until the activity exists, because its preferences and context are used
		// below.
		if (HOFActivity.GetHOFActivity() == null) {
			return;
		}

		final SharedPreferences preferences = HOFActivity.GetHOFActivity().getSharedPreferences("HOFActivity", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = preferences.edit();
	    // This counter is the base to which posting and deleting add the number of cached ids.
	    editor.putInt(PROPERTY_NOTIFICATION_COUNTER, value);
	    editor.commit();

	    LogH.i("FCM", "Save Inbox count: " + value);
	    LogH.d("FCM", "apply badge " + value);
		if (!TargetsManager.Get().IsInstantApp()) {
			ShortcutBadger.applyCount(HOFActivity.GetHOFActivity(), value);
		}
	}

	private static int getSavedInboxCounter(Context c) {		
		final SharedPreferences preferences = c.getSharedPreferences("HOFActivity", Context.MODE_PRIVATE);
	    int counter = preferences.getInt(PROPERTY_NOTIFICATION_COUNTER, 0);
	    LogH.i("FCM", "Inbox contains: "+ counter );
	    return counter;
	}
}
