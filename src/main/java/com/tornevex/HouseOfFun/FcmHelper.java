/*
 * Collects the data for one notification and chooses how to show it. addPath queues image URLs by
 * type and nextDownloadImage starts the chain. DownloadImagesTask polls the queue through getPath,
 * returns each result through addData and finally calls createNotification. Type 1 is read as the
 * icon, 2 as the background and 3 as an optional large image. A plain notification is shown unless
 * both 1 and 2 have URLs; bundled default images replace failed downloads, and each failure is
 * logged to preferences.
 */
package com.tornevex.HouseOfFun;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.AnanasApplication;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class FcmHelper implements DownloadNotificationListener {
	private static final int TAG_GCMH = 1315;
	private static final String GCM_ERROR = "gcm_error_";
	private static final String GCM_COUNT_ERROR = "gcm_count_error";
	private Context m_context;
	private int m_notificationId;
	private String m_message;
	private String m_title;
	private PendingIntent m_pendingIntent;
	private Bundle m_extras;
	/**
	 * Pending downloads, taken in insertion order by getPath.
	 */
	private Queue<DownloadData> paths = new LinkedList<DownloadData>();
	/**
	 * Finished downloads, failed or not, which createNotification searches by type.
	 */
	private ArrayList<DownloadData> m_data = new ArrayList<DownloadData>();
	
	public FcmHelper(PendingIntent pendingIntent, Context context, int notificationId,
			String message, String title, Bundle extras) {
		m_pendingIntent = pendingIntent;
		m_context=context;
		m_notificationId = notificationId;
		m_message=message;
		m_title=title;
		m_extras=extras;
	}
	
	public void addPath(String url, int type){
		DownloadData data = new DownloadData(type, url);
		paths.add(data);
	}
	
	public void nextDownloadImage(){
	    // Each call creates a new AsyncTask, because one task instance can be executed only once.
	    new DownloadImagesTask().execute(this);
	}
	
	public boolean hasNext(){
		return !paths.isEmpty();
	}

	public DownloadData getPath(){
		return paths.poll();
	}
	
	/**
	 * Returns the first entry of the given type, or null. A later result with the same type is
	 * never found.
	 */
	private DownloadData getDownloadData(int type){
		for (int i=0;i<m_data.size();i++){
			if (m_data.get(i).getType()==type){
				return m_data.get(i);
			}
		}
		return null;
	}
	
	public void createNotification(){
		DownloadData iconData = getDownloadData(1);
		DownloadData backData = getDownloadData(2);
		// An empty URL counts as missing, so either case shows the basic notification.
		if (iconData==null || backData==null 
				|| "".equals(iconData.getUrl()) || "".equals(backData.getUrl())) {
			/// show basic notification
			NotificationHelper.showNotification(m_pendingIntent, m_context, m_notificationId, m_message, m_title, m_extras);
		} else if (iconData.getPicture()==null || backData.getPicture()==null) {
			/// show rich notification with default images
			/// save ETS log
			String error = "[status_code" + iconData.getStatusCode() + "][status_code" + backData.getStatusCode() + "] errors: dataIcon=" + iconData.getError() + " dataBg=" + backData.getError();
			long timestamp = System.currentTimeMillis() / 1000;
			error += " timestamp: " + Long.valueOf(timestamp).toString();
			saveETS(error);
			
			Log.i("GcmHelper", error);
			
			Bitmap bIcon = null, bBigImg = null, bSmallImg = null;
			AssetManager as = m_context.getAssets();
			try {
				// All three defaults are read in one try block; if one fails, the images after it
				// stay null and are passed on as null.
				InputStream in = as.open("android_rich_default/icon.png");
				bIcon = BitmapFactory.decodeStream(in);
				in.close();
				in = as.open("android_rich_default/small_bg.jpg");
				bSmallImg = BitmapFactory.decodeStream(in);
				in.close();
				in = as.open("android_rich_default/big_bg.jpg");
				bBigImg = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				SentryLogcatAdapter.e("GcmHelper", "Failed to load default image: " + e.getMessage());
			}
			
			NotificationHelper.showRichNotification(m_pendingIntent, m_context, m_notificationId, m_message, m_title, m_extras, bIcon, bSmallImg, bBigImg);
		
		} else if (iconData.getPicture()!=null && backData.getPicture()!=null){
			// The large image is optional: a missing type-3 entry or a failed download passes
			// null.
			DownloadData largeIconPicture = getDownloadData(3);
			NotificationHelper.showRichNotification(m_pendingIntent, m_context, m_notificationId, m_message, m_title, m_extras, iconData.getPicture(), backData.getPicture(), largeIconPicture!=null?largeIconPicture.getPicture():null);
		}
		
		Log.i("GcmHelper", "createNotification");
	}

	public void addData(DownloadData data) {
		m_data.add(data);
	}

	private void saveETS(String error) {
		SharedPreferences sp = AnanasApplication.getAnanasAppContext().getSharedPreferences("usersettings", Context.MODE_PRIVATE);
		// Each failure gets the next numbered key. With a stored count of 2, this writes
		// gcm_error_3 and sets the count to 3.
		int cnt = sp.getInt(GCM_COUNT_ERROR, 0) + 1;
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(GCM_ERROR + cnt, error);
		ed.putInt(GCM_COUNT_ERROR, cnt);
		ed.commit();
	}

}
