/*
 * Declares the native lifecycle, rendering and input hooks of the game engine. These cover start
 * and stop, pause and resume, surface resize and destruction, per-frame render, touch, mouse,
 * keyboard and focus events, and a few queries about PC mode and screen layout. All methods are
 * static and native, so the Java side only forwards values through them.
 */
package com.tornevex.HouseOfFun.Jni;

import com.tornevex.HouseOfFun.Requests.HttpRequests;

public class JniInterface 
{	
	private static JniInterface jni;
	
	public static native void nativeStart(final boolean is_following_login_session);
	public static native void nativeStop();
	public static native void nativeResize(final int iWidth, final int iHeight, float iDensity);
	public static native void nativeSurfaceDestroyed();
	/**
	 * Receives the document and game folders, device flags, OS version, display densities, screen
	 * size, the asset manager and an HttpRequests object in a single call.
	 */
	public static native void nativeInit(final String iDocFolder, final String iGameFolder, final boolean isDebugMode, final boolean isTestDevice, final boolean iIsTablet, final int iOSversion, final HttpRequests iHttpRequestsObj, final float iDensity, final float iScaledDensity, final float iRealDPI, final android.content.res.AssetManager assetManager, final int iWidth, final int iHeight);
	public static native void nativeDestroyApp();
	public static native void nativeResume();
	public static native void nativePause();
	public static native void nativeMouseWheel(float iVerticalAxis);
	public static native void nativeMouseMove(int iX, int iY);
	public static native void nativeFocusChanged(final boolean iHasFocus);
	public static native void nativeOnLowMemory();
	public static native void nativeRender();
	/**
	 * Pointer data arrives as three int arrays for ids, x and y, passed together with an explicit
	 * pointer count rather than as one structured event.
	 */
	public static native void nativeTouch(int iAction,final int iPointerCount, final int[] iPointerIds, final int[] iX, final int[] iY);
	public static native void EnablePCMode();
	public static native void EnableGooglePlayPCMode();
	public static native void nativeHardwareKeyboardCode(String iKey);
	public static native boolean GetIsPC();
	public static native boolean GetShiftedVertically();
	public static native boolean GetShiftedHorizontally();
	public static native int GetCalculatedScreenWidth();
	public static native void nativeSendAndroid17MemoryETS( final int iDeviceRam, final String iRamType );
}
