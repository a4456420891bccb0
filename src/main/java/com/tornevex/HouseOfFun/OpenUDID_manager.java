package com.tornevex.HouseOfFun;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

/**
 * Keeps one stable device id in the "openudid_prefs" preferences, key "openudid", where
 * OpenUDID_service serves it to other apps. The first sync makes the id (ANDROID_ID, or a random
 * 64-bit hex number when ANDROID_ID is missing or the known emulator value) and stores it; later
 * syncs read it back.
 */
public class OpenUDID_manager
{
	private static final String TAG = "OpenUDID";
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	/** ANDROID_ID shared by many devices of one old Android release and by emulators. */
	private static final String BAD_ANDROID_ID = "9774d56d682e549c";

	private static String s_openUDID = null;

	public static synchronized void sync(Context context)
	{
		if (s_openUDID != null)
			return;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null)
		{
			id = generateOpenUDID(context);
			prefs.edit().putString(PREF_KEY, id).commit();
			LogH.i(TAG, "generated new OpenUDID");
		}
		s_openUDID = id;
	}

	public static synchronized boolean isInitialized()
	{
		return s_openUDID != null;
	}

	/**
	 * Null until sync has run.
	 */
	public static synchronized String getOpenUDID()
	{
		if (s_openUDID == null)
			LogH.w(TAG, "OpenUDID not initialized, call sync first");
		return s_openUDID;
	}

	private static String generateOpenUDID(Context context)
	{
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null && androidId.length() >= 15 && !BAD_ANDROID_ID.equals(androidId))
			return androidId;

		return Long.toHexString(new SecureRandom().nextLong());
	}
}
