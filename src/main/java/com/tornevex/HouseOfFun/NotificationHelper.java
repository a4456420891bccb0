/*
 * Posts push notifications from a message Bundle, as either a plain text notification or a rich
 * one built from downloaded images. createNotification is the entry point: when the extras carry
 * both an icon entry and a collapsed-image entry it queues image paths on an FcmHelper, and
 * otherwise it calls showNotification directly. Both show paths pick the silent or default channel
 * from the "sd" extra and attach a dismiss broadcast keyed by the notification ID. On API 26+ the
 * constructor needs to have run before anything is posted, so that both channel IDs exist.
 */
package com.tornevex.HouseOfFun;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationCompat;

import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.eErrorIds;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper
{
    /**
     * Channel IDs passed to NotificationCompat.Builder; the silent one is chosen whenever
     * isSoundEnabled returns false.
     */
    public static final String PRIMARY_CHANNEL_ID = "default";
    public static final String SILENT_CHANNEL_ID = "default_silent";
    /**
     * Bundle keys: "i" holds a raw icon path, "cd" and "ed" hold JSON strings that parseJson
     * reads, and "cb" is passed to NotificationCustom as the colored text.
     */
    private static final String ICON_URL_KEY = "i";
    private static final String COLLAPSED_URL_KEY = "cd";
    private static final String EXPANDABLE_URL_KEY = "ed";
    private static final String TITLE_KEY = "title";
    private static final String COLORED_TEXT_KEY = "cb";

    public static final String PRIMARY_CHANNEL_NAME = "HoF push notifications";
    private static final String GROUP_KEY_HOF = "com.tornevex.HouseOfFun.Notification";

    private static final String TAG_FCM = "FCM";

    public NotificationHelper(Context context, Activity activity, ActivityResultLauncher<String> requestPermissionLauncher)
    {
        // Create channels (API 26+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // NOTE: these channels can be customized by the user.
            {
                // Both channels share the display name and default importance; they differ only in
                // sound, which the second block clears.
                NotificationChannel channel = new NotificationChannel(PRIMARY_CHANNEL_ID, PRIMARY_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
                channel.setLightColor(context.getResources().getColor(R.color.notification_icon_color));

                NotificationManager manager = context.getSystemService(NotificationManager.class);
                manager.createNotificationChannel(channel);
            }

            {
                NotificationChannel channel = new NotificationChannel(SILENT_CHANNEL_ID, PRIMARY_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);

                channel.setLightColor(context.getResources().getColor(R.color.notification_icon_color));
                // Passing null removes the channel's sound; on Android 8+ sound is fixed per
                // channel, so silence needs its own channel rather than a per-notification
                // setting.
                channel.setSound(null, null);

                NotificationManager manager = context.getSystemService(NotificationManager.class);
                manager.createNotificationChannel(channel);
            }

            LogH.d(TAG_FCM, "Notification channels were created");
        }
    }

    /**
     * Turns an image descriptor such as {"t":2,"u":"img.png"} into LoadImage(2, "img.png").
     * Returns null when jsonStr is null, is not a JSON object (an empty string fails too), or
     * lacks an int "t" or a string "u"; both failure paths log instead of throwing.
     */
    public static LoadImage parseJson(String jsonStr)
    {
        LoadImage loadImage = null;
        if (jsonStr != null)
        {
            try
            {
                JSONObject jsonObj = new JSONObject(jsonStr);
                int type = jsonObj.getInt("t");
                String url = jsonObj.getString("u");
                loadImage = new LoadImage(type, url);
            }
            catch (JSONException e)
            {
                SentryLogcatAdapter.e(Utility.TAG_NOTIFICATION, "Json parsing error: " + e.getMessage());
            }
        }
        else
        {
            SentryLogcatAdapter.e(Utility.TAG_NOTIFICATION, "jsonStr is null");
        }

        return loadImage;
    }

    /**
     * Only the exact value "noSounds" under "sd" turns sound off; a missing key falls back to
     * "default", and any other string, e.g. "NoSounds", keeps sound on.
     */
    static boolean isSoundEnabled(Bundle extra)
    {
        String soundType = extra.getString("sd", "default"); // default, noSounds

        boolean soundOn = !soundType.equals("noSounds");

        LogH.i(TAG_FCM, "isSoundEnabled: " + soundOn);

        return soundOn;
    }

    public static void showRichNotification(PendingIntent pendingIntent, Context context, int notification_id, String message,
                                            String title, Bundle extra, Bitmap bitmapSmall, Bitmap bitmapLarge, Bitmap bitmapExpandable)
    {
        try
        {
            // On API 26+ the channel decides the sound; on older versions NotificationCompat
            // ignores the channel ID.
            String channelId = (!isSoundEnabled(extra)) ? SILENT_CHANNEL_ID : PRIMARY_CHANNEL_ID;

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(Utility.getSmallNotificationIcon())
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setDeleteIntent(createOnDismissedIntent(context, notification_id))
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setGroup(GROUP_KEY_HOF) // Merge all my notifications into a single group
                    .setExtras(extra);

            // NotificationCustom builds the final layout from the three bitmaps, the message, the
            // title and the "cb" text; a null result means nothing is posted and no error is
            // reported.
            Notification noti = NotificationCustom.create(notificationBuilder, context, bitmapSmall,
                    bitmapLarge, bitmapExpandable, message, title, extra.getString(COLORED_TEXT_KEY), extra);

            if (noti != null)
            {
                // These flags are added to the built Notification, so lights and auto-cancel stay
                // set whatever NotificationCustom did with the builder.
                noti.defaults |= Notification.DEFAULT_LIGHTS;
                noti.flags |= Notification.FLAG_AUTO_CANCEL;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notification_id, noti);

                LogH.i(TAG_FCM, "Notification ID: " + notification_id + " message: " + message + " title: " + title);
            }
        }
        catch (Exception e)
        {
            // Any exception, including one thrown inside NotificationCustom, goes to native error
            // reporting under error_1315 instead of reaching the caller.
            JniCommon.nativeReportETSErrorTyped(eErrorIds.error_1315, "NotificationCustom creation error:" + e.toString());
        }
    }

    public static void showNotification(PendingIntent pendingIntent, Context context, int notification_id, String message, String title, Bundle extra)
    {
        try
        {
            String channelId = (!isSoundEnabled(extra)) ? SILENT_CHANNEL_ID : PRIMARY_CHANNEL_ID;

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(Utility.getSmallNotificationIcon())
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setDeleteIntent(createOnDismissedIntent(context, notification_id))
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setGroup(GROUP_KEY_HOF)
                    .setExtras(extra);

            Utility.getLargeNotificationIcon(context);
            // The large icon is always the launcher drawable, and BigTextStyle lets a long message
            // expand beyond the single collapsed line.
            Notification nt = notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context
                    .getResources(), R.drawable.ic_launcher))
                    .setContentText(message)
                    .setColor(context.getResources().getColor(R.color.notification_icon_color))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).getNotification();

            nt.defaults |= Notification.DEFAULT_LIGHTS;
            nt.flags |= Notification.FLAG_AUTO_CANCEL;

            // Below API 26 there are no channels, so silence has to be applied on the Notification
            // itself; otherwise DEFAULT_ALL from the builder would still play the default sound.
            if ((!isSoundEnabled(extra)) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1))
            {
                // Disable the sound for pre Oreo
                nt.priority = Notification.PRIORITY_MIN;
                nt.sound = null;
                // Resetting defaults to zero drops DEFAULT_SOUND; vibration and lights are then
                // added back one at a time.
                nt.defaults = 0;
                nt.defaults |= Notification.DEFAULT_VIBRATE;
                nt.defaults |= Notification.DEFAULT_LIGHTS;
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notification_id, nt);

            LogH.i(TAG_FCM, "Notification ID: " + notification_id + " message: " + message + " title: " + title);
        }
        catch (Exception e)
        {
            // Failures here are only logged, unlike showRichNotification, which reports them
            // natively.
            SentryLogcatAdapter.e(TAG_FCM, "NotificationHelper showNotification error : " + e.toString());
        }
    }

    /**
     * Example: extras with "i" set, "cd" = {"t":2,"u":"c.png"} and no "ed" queue the icon path as
     * type 1 and "c.png" as type 2; parseJson("") for the missing "ed" logs an error and returns
     * null, so no type 3 path is added.
     */
    public static void createNotification(PendingIntent pendingIntent, Context context, int notifyId, String message,
                                          String title, Bundle extra)
    {
        String imgIconPath = extra.getString(ICON_URL_KEY, "");
        String imgCollapsedPath = extra.getString(COLLAPSED_URL_KEY, "");
        String imgExpandablePath = extra.getString(EXPANDABLE_URL_KEY, "");

        // The rich path needs both the icon and the collapsed entry, while the expandable image is
        // optional; if either is missing, the plain showNotification is used.
        if (!imgIconPath.isEmpty() && !imgCollapsedPath.isEmpty())
        {
            // Image types: 1 = icon, 2 = collapsed, 3 = expandable
            FcmHelper fcmHelper = new FcmHelper(pendingIntent, context, notifyId, message, title, extra);
            fcmHelper.addPath(imgIconPath, 1);
            LoadImage imgCollapsed = parseJson(imgCollapsedPath);
            LoadImage imgExpandable = parseJson(imgExpandablePath);

            // If "cd" is present but is not valid JSON, only the icon path is queued.
            if (imgCollapsed != null)
            {
                fcmHelper.addPath(imgCollapsed.url, 2);
            }

            if (imgExpandable != null)
            {
                fcmHelper.addPath(imgExpandable.url, 3);
            }

            // On this branch posting is left to FcmHelper; this method does not call
            // showRichNotification itself.
            fcmHelper.nextDownloadImage();
        }
        else
        {
            showNotification(pendingIntent, context, notifyId, message, title, extra);
        }
        LogH.i(TAG_FCM, "Notification ID: " + notifyId + " message: " + message + " title: " + title);
    }

    /**
     * Builds the delete intent that sends a broadcast when the user dismisses the notification.
     * Using notificationId as the request code keeps one PendingIntent per ID; with a shared code
     * the Intents would compare equal, since extras are not compared, and an existing
     * PendingIntent with another notification's ID could be returned.
     */
    private static PendingIntent createOnDismissedIntent(Context context, int notificationId)
    {
        // The push receiver hands the extras to FCMNotificationHelper.ProcessNotification.
        Intent intent = new Intent(context, HOFADMMessageReceiver.class);
        intent.setAction("com.amazon.device.messaging.intent.RECEIVE");
        intent.putExtra("com.my.app.notificationId", notificationId);
        intent.putExtra("deleteNotificationID", notificationId);
        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent,
                PendingIntent.FLAG_MUTABLE);
    }
}
