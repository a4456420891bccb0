/*
 * Declares native hooks for social and sign-in features. These are getters for the Facebook app
 * id, open graph namespace and permissions, and callbacks that pass Google Play sign-in results,
 * tokens and player ids to the native side. Other callbacks pass push, gift and deep link
 * payloads, permission outcomes, cloud metadata, achievement status and TRS state. Every method is
 * static and native, so the class holds no state, and JSON and URL payloads travel as plain
 * strings.
 */
package com.tornevex.HouseOfFun.Jni;

public class JniSocial 
{
	public static native String nativeGetFacebookAppId();
	public static native String nativeGetFbOpengraphns();
	public static native String nativeGetFBPermissions();
	public static native boolean nativeIsExplicitlyShared();
	public static native void nativeOnGooglePlayTokenReceived(String iToken, String iPlayerId);
	public static native void nativeOnGooglePlaySignInResult(boolean iIsSignedIn);
	public static native void nativeOnGooglePlayPlayerIdReceived(String iPlayerId);
	public static native void nativeClaimPushFromPSF(String iData);
	public static native void nativeClaimGiftFromNotification(String iId);
	public static native void nativeClaimDeepLinkJson(String iJson);
	public static native void nativeLaunchByUrl(String iData);
	public static native void nativeSetDeclinedPermission(String iPermission);
	public static native void nativeParseDefferedFBLink(String iUrl);
	public static native void nativeApprovePermissionResult(boolean iHasError, String iPermissions);
	public static native void nativeDeclinedPermissionReceived();
	public static native void nativeOnMetadataLoadedFromCloud(String iMetadata);
	public static native void nativeSetTRSInited();
	public static native void nativeSetTRSGotStatusUp();
	public static native void nativeSetTRSInitError( final String iErrorCode );
	public static native void nativeSetTRActivated(final boolean iSuccess);
	public static native void nativeSetTRSPopupClosed();
	public static native void nativeClaimGiftFromNotificationOnStart( final String iExtraData );
	public static native void nativeOnAchievementsStatusLoaded( String iStatusString ); 
}
