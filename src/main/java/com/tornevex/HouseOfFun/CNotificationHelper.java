/*
 * Turns the extras of an incoming push intent into a system notification. The text comes from
 * "message" or, failing that, "default"; the title comes from "title" or a fixed fallback. Every
 * extra is logged under "ADM". Nothing is built when the "hof_notification_status" preference in
 * the "HOFActivity" file is false; an unset value counts as enabled. Tapping the notification
 * opens HOFActivity with the same extras attached.
 */
package com.tornevex.HouseOfFun;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.AnanasApplication;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Random;

public class CNotificationHelper {
    public static void SendNotification(Context context,Intent intent)
    {
        // An intent without extras makes bundle null, and the resulting exception lands in the
        // catch below, so nothing is shown.
        try {

            Log.i("CNotificationHelper", "SendNotification");

            Bundle bundle = intent.getExtras();
            String message  = bundle.getString("message");
            if (message == null)
                message = bundle.getString("default");

            String title = bundle.getString("title");
            if (title == null)
               title = "Slots - House Of Fun";

            for (String key : intent.getExtras().keySet())
            {
                // Bundle.getString yields null for a value that is not a String, so such extras
                // are logged as "null".
                Log.i("ADM", String.format("%s=%s", key, intent.getExtras().getString(key)));
            }

            // The enable flag is read through the application context from AnanasApplication, not
            // through the context passed in.
            SharedPreferences settings = AnanasApplication.getAnanasAppContext().getSharedPreferences("HOFActivity", Context.MODE_PRIVATE);
            boolean sNotificationEnabled = settings.getBoolean("hof_notification_status", true);

            Log.i("Message", "sNotificationEnabled = " + sNotificationEnabled);
            if(!sNotificationEnabled)
                return;

            Intent notificationIntent = new Intent(context, HOFActivity.class);
            notificationIntent.putExtras(bundle);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Random r = new Random();
            // A random request code gives each notification its own PendingIntent, so tapping an
            // older one delivers its own extras rather than those of a later push.
            PendingIntent contentIntent = PendingIntent.getActivity(context, r.nextInt(), notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Resources res = context.getResources();
            Bitmap icon = BitmapFactory.decodeResource(res,
                    R.drawable.ic_launcher);

            // Posts on the channel with ID "default", with the full extras bundle attached to the
            // notification.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                    .setSmallIcon(Utility.getSmallNotificationIcon())
                    .setLargeIcon(icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setExtras(bundle);

            // getNotification() builds the Notification, and the flags below are OR-ed onto the
            // built object.
            Notification notification = builder.getNotification();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notification.defaults |= Notification.DEFAULT_LIGHTS;

            // A random notification ID shows each push separately instead of replacing the
            // previous one.
            notificationManager.notify(r.nextInt(), notification);

        } catch (Exception e)
        {
            // Any failure, including missing extras, is only logged, and no notification appears.
            SentryLogcatAdapter.e("CNotificationHelper","CNotificationHelper has failed " + e.toString());
        }

    }
}
