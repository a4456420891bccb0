/*
 * Builds a custom-view notification from two RemoteViews, a collapsed layout and an expanded one.
 * Each view is filled with the title and message as HTML, an optional text colour and the bitmaps.
 * The collapsed view goes to the builder; after build() the expanded view is attached, and
 * priority and sound are adjusted. Any exception is reported through JniCommon as error_1314.
 */
package com.tornevex.HouseOfFun;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.eErrorIds;

public class NotificationCustom {

	/**
	 * Builds a notification with custom RemoteViews. icon is shown in both views, and each view
	 * has its own background. Returns null if anything fails before build().
	 */
	public static Notification create(NotificationCompat.Builder b, Context context, Bitmap icon, Bitmap collapsedBackground, Bitmap expandedBackground, String messageText, String hofTitle, String messageColorBottom, Bundle data)
			{
			 RemoteViews contentView=null;
				RemoteViews bigcontentView=null;
                // Declared outside the try so that the finally block can return whatever has been
                // built.
                Notification msg_notif =null;
				try
				{
                    int layoutId = R.layout.notification;
                    String packageName=context.getPackageName();
                    // API 31 (S) and above use a separate collapsed layout; the expanded layout is
                    // the same on all versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        layoutId = R.layout.notification_above_12;
                    }

                    contentView = new RemoteViews(packageName,layoutId);
                    contentView.setTextViewText(R.id.hofText, Html.fromHtml( hofTitle));
                    contentView.setTextViewText(R.id.messageTextBottom, Html.fromHtml( messageText));
					// Color.parseColor accepts forms such as "#FF0000"; an unparseable string
					// throws IllegalArgumentException before build(), so null is returned. When no
					// colour is given, the collapsed view uses black, while the expanded view
					// keeps its layout's colour.
					if(messageColorBottom!=null)
						contentView.setTextColor(R.id.messageTextBottom, Color.parseColor(messageColorBottom));
					else
						contentView.setTextColor(R.id.messageTextBottom, Color.parseColor("#000000"));
					if (icon != null)
						contentView.setImageViewBitmap(R.id.sicon, icon);
					if (collapsedBackground != null)
						contentView.setImageViewBitmap(R.id.backgroundImage, collapsedBackground);
                    bigcontentView = new RemoteViews(packageName, R.layout.notification_big);

					bigcontentView.setTextViewText(R.id.hofText, Html.fromHtml(hofTitle));
                    bigcontentView.setTextViewText(R.id.messageTextBottom, Html.fromHtml( messageText));
					if(messageColorBottom!=null)
						bigcontentView.setTextColor(R.id.messageTextBottom, Color.parseColor(messageColorBottom));
					if (icon != null)
						bigcontentView.setImageViewBitmap(R.id.bicon, icon);
					if (expandedBackground != null)
    					bigcontentView.setImageViewBitmap(R.id.backgroundImage, expandedBackground);
					// setContent supplies only the collapsed view; the expanded view is set on the
					// built Notification below.
					b.setContent(contentView);

					msg_notif = b.build();
					// The expanded view is attached only when expandedBackground is given. Otherwise,
					// on API 33 and above, the collapsed view is reused as the expanded one.
					if (expandedBackground != null)
						msg_notif.bigContentView = bigcontentView;
                    else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            msg_notif.bigContentView = contentView;

                    }
                    // Priority starts high and is lowered only on API 25 (N_MR1) and below when
                    // the sound setting in data is off; on later versions these fields are left
                    // unchanged here.
                    msg_notif.priority = Notification.PRIORITY_HIGH;
					if (!NotificationHelper.isSoundEnabled(data) && Build.VERSION.SDK_INT<=Build.VERSION_CODES.N_MR1) {
						msg_notif.priority = Notification.PRIORITY_MIN;
						msg_notif.sound = null;
						// Resetting defaults to 0 drops the default sound, and only lights and
						// vibration are then added back.
						msg_notif.defaults = 0;
						msg_notif.defaults |= Notification.DEFAULT_LIGHTS;
						msg_notif.defaults |= Notification.DEFAULT_VIBRATE;
					}
				}
				catch (Exception e)
				{
					// An exception thrown after build() still leads to the notification built so
					// far being returned, not null.
					JniCommon.nativeReportETSErrorTyped(eErrorIds.error_1314,"NotificationCustom creation error:" + e.toString());
				}
				finally
				{
					// any other throwable is swallowed; whatever was built so far is returned
					return msg_notif;
				}

			}

}
