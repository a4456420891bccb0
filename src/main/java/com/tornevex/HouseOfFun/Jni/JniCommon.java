/*
 * Declares the static native entry points that Java code uses to hand events and values to the
 * native game layer and to read values back from it. Every method is native with no Java body, so
 * each call crosses into the JNI-bound library and no state is kept on the Java side. The calls
 * cover error reporting by typed id, input and orientation events, web view and video
 * notifications, update and payment-settings responses, and platform selection. They also include
 * getters such as the user id, session id and configuration strings. PrasBilling reads several of
 * these getters when it initialises its helper, and reports each purchase stage through the
 * severity-typed error call.
 */
package com.tornevex.HouseOfFun.Jni;

public class JniCommon {
	public static native void nativeReportETSErrorTyped(eErrorIds iErrorId, String iErrorText);
	/**
	 * PrasBilling calls this at each purchase, consume and inventory stage with its own error id,
	 * success stages included, so it serves as a progress trail as well as an error channel.
	 */
	public static native void nativeReportETSErrorSeverityTyped(eErrorIds iErrorId, String iErrorText);
	public static native void nativeOnBack();
	public static native boolean nativeOpenPopUpMenu();
	public static native void OnKeyboardAction(float iKeyboardAction, float iHasEditBox);
	public static native void nativeSendLogMessage(final String iMessage);
	/**
	 * Returned as a double; PrasBilling casts it to long before concatenating it into the helper's
	 * user id string, so 12345.0 becomes "12345".
	 */
	public static native double nativeGetUID();
	public static native void nativeSendAppsFlyerUID(final String iUID);
	public static native String nativeGetPrasStageName();
	public static native String nativeGetPrasConfigURL();
	public static native void nativeSetStoreFront( final String iStoreFront );
	/**
	 * Receives the raw response code of the payment settings dialog, which
	 * PrasBilling.OpenPaymentSettings forwards unchanged.
	 */
	public static native void onOpenPaymentSettingsResponse(int iResponse);
	public static native void SetAgeVerified(boolean iAgeVerified);
	public static native boolean nativeIsLandscapeOrientation();
	public static native boolean isVirtualKeyboardShown();
	public static native int nativeGetServiceTimeoutMilliseconds();
	public static native void setOrientation(int orientation);
	public static native void afterUpdateOrientation();
	public static native void SetLinearAcceleration(float x, float y, float z);
	public static native void nativeCheckConnection();
	public static native void nativeGetDeviceToken(final String iDeviceId);
	public static native void nativeSetPrasPlatform(boolean iPlatform);
	public static native void nativeSetPlayphonePlatform();
	public static native void nativeSetSamsungPlatform();
	public static native boolean nativeWasInstallInfoProcessed();
	public static native void nativeSetInstallInfo(final String iInstallInfoJson);
	public static native void nativeSetIAttributionInfo(String iAttrInfo);
	public static native void onWebViewMessage(int iType, String iNotification);
	public static native void onWebViewInputFocused(String iEditBoxUUID);
	public static native void onCheckUpdateResponse(boolean iError);
	public static native void onPreloadUpdateResponse(int iReadyToUpdate);
	public static native void onPerformUpdateResponse(int iSuccess);
	public static native void onWebViewOpenFailed(int iErrorType);
	public static native void sslError();
	public static native void SetWebViewURL( final String iWebUrl );
	public static native void SetVideoAspectRatio(int iVideoId, float ioVideoAspectRatio);
	public static native void notifyVideoStarted(int iVideoId);
	public static native void notifyVideoError(int iVideoId);
	public static native void notifyVideoEnded(int videoId);
	public static native void setNotchOfsetts(int iNotchWidth, int iLeftOfcets, int iRightOfsetts, int iNotchHeight);
	public static native float nativeGetFps();
	public static native void SetAgeRangeStatus(String iAgeRangeStatusJson);
	public static native String nativeGetSessionID();
	public static native boolean nativeIsProductionEnvironment();
	public static native boolean nativeIsAdWordsReportEnabled();
	public static native void nativeSetParallaxOffset(double iXOffset, double iYOffset);
	public static native void nativeEnableGameCircle();
	public static native String nativeGetTopScene();
}
