package com.tornevex.HouseOfFun.Jni;

/**
 * Network replies and download progress passed back into native code. Native code binds each
 * method by package, class, name and parameter types, so the declarations must match it exactly.
 */
public class JniNetwork 
{
	/**
	 * Delivers the reply text of the request native code started with iRequestId.
	 */
	public static native void nativeGetResponse(String iResponse, int iRequestId);
	/**
	 * Same as nativeGetResponse, for replies that may hold non-ASCII text.
	 */
	public static native void nativeGetResponseUnicode(String iResponse, int iRequestId);
	public static native void nativeGetFileSize(int iGameId, int iFileSize);
	public static native void nativeSetFullDownloadSize(int iFullSize);
	/**
	 * Polled once per downloaded chunk. True asks the download to stop.
	 */
	public static native boolean nativeStopDownloadFileFromServer();
	public static native void nativeDownloaderSetSize(int iChunkSize);
	/**
	 * iIsError is true when the download failed. InternetUtility always passes false for iFlag.
	 */
	public static native void nativeDownloaderSetIsFinish(boolean iIsError, boolean iFlag, String iMessage, int iDownloadedSize, int iAlreadyDownloaded);
}
