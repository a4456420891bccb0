package com.tornevex.HouseOfFun;

/**
 * Drives DownloadImagesTask: the queue of images to fetch for one notification, where the results
 * go, and what to do once the queue is empty.
 */
public interface DownloadNotificationListener
{
	boolean hasNext();

	/**
	 * Takes the next queued download off the queue.
	 */
	DownloadData getPath();

	/**
	 * Called once no download is left.
	 */
	void createNotification();

	void addData(DownloadData data);

	/**
	 * Starts the download of the next queued entry.
	 */
	void nextDownloadImage();
}
