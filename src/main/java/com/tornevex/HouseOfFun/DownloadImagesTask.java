/*
 * Downloads one queued image per task and hands the result back to a DownloadNotificationListener.
 * doInBackground takes the next DownloadData from the listener and fetches its URL. onPostExecute
 * wraps the bitmap, error and status into a new DownloadData and gives it to the listener. It then
 * starts the next download or builds the notification, so images are fetched one after another
 * until the queue is empty.
 */
package com.tornevex.HouseOfFun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImagesTask extends AsyncTask<DownloadNotificationListener, Void, Bitmap> {
	DownloadNotificationListener m_listener;
	final String TAG_NOTIFICATION = "DownloadImagesTask";
	
	/**
	 * -1 means no item was taken from the queue, and onPostExecute relies on this to skip its
	 * work.
	 */
	int m_type;
	String m_url;
	String m_error;
	int m_statusCode;
	
	public DownloadImagesTask(){
		super();
		m_type = -1;
		m_url = "";
		m_error = "";
		m_statusCode = -1;
	}
	
	@Override
	protected Bitmap doInBackground(DownloadNotificationListener... listeners) {
		m_listener = listeners[0];
		if (m_listener.hasNext()){
			DownloadData data = m_listener.getPath();
			m_type = data.getType();
			m_url = data.getUrl();
			return downloadImage(m_url);
		}else{
			// With nothing queued, the notification is built here on the background thread, and
			// onPostExecute then returns early because m_type is still -1.
			m_listener.createNotification();
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(Bitmap picture){
		// The queue was empty: doInBackground has already created the notification.
		if (m_type == -1) {
			return;
		}
		DownloadData data = new DownloadData(m_type, m_url);
		data.setPicture(picture);
		data.setError(m_error);
		data.setStatusCode(m_statusCode);
		
		m_error = "";
		m_statusCode = -1;
		// The result is stored before hasNext is checked, so createNotification sees this image
		// among the results.
		m_listener.addData(data);
		if (m_listener.hasNext()) {
			m_listener.nextDownloadImage();
		} else {
			m_listener.createNotification();
		}
    }

	private Bitmap downloadImage(String imageUrl) {
		Log.d(TAG_NOTIFICATION, "downloadImage=" + imageUrl);
		Exception exception = null;
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			URL url = null;
			try {
				url = new URL(imageUrl);
			} catch (MalformedURLException mue) {
				/// invalid url
				m_error += "Failed to load image by url: " + imageUrl + " MalformedURLException=" + mue.toString();
				SentryLogcatAdapter.e(TAG_NOTIFICATION, "NotificationCustom error " + mue.toString());
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setConnectTimeout(1000 * 30);
			connection.addRequestProperty("Accept-Encoding", "q=0");

			DownloadRetryOnException retryPolicy = new DownloadRetryOnException();
			while (retryPolicy.shouldRetry()) {
				try {
					connection.connect();
					m_statusCode = connection.getResponseCode();
					break;
				} catch (Exception e) {
					SentryLogcatAdapter.e(TAG_NOTIFICATION, "NotificationCustom download retry in catch");
					// once the retry policy gives up, the original connect error is reported
					try {
						retryPolicy.errorOccured();
					} catch (Exception retryError) {
						// When errorOccured throws, retrying ends and the original connect error
						// goes to the outer catch, which records it in m_error.
						throw e;
					}
				}
			}

			InputStream input = connection.getInputStream();
			// decodeStream returns null for bytes it cannot decode, so a null bitmap can arrive
			// with no error text.
			bitmap = BitmapFactory.decodeStream(input);
		} catch (Exception e) {
			exception = e;
		} finally {
			// Closes the stream and the socket, whether the download worked or not.
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (exception != null) {
			// The text is appended, not assigned, so a malformed-URL message written earlier stays
			// in front of it.
			m_error += "Failed to load image by url: " + imageUrl + ". Exception: " + exception.toString();
			SentryLogcatAdapter.e(TAG_NOTIFICATION, "NotificationCustom download error 3" + exception.toString());
		}

		return bitmap;
	}

}
