package com.tornevex.HouseOfFun;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network checks over ConnectivityManager.
 */
public class Connectivity
{
	/**
	 * True when the active network is connected and fast: Wi-Fi, Ethernet, or mobile of 3G and
	 * above. 2G mobile (GPRS, EDGE, CDMA, 1xRTT, iDEN) counts as slow.
	 */
	public static boolean isConnectedFast(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
	}

	private static boolean isConnectionFast(int type, int subType)
	{
		if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET)
			return true;
		if (type != ConnectivityManager.TYPE_MOBILE)
			return false;

		switch (subType)
		{
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return false;
			default:
				// UMTS, EVDO, HSPA, LTE, NR and later, and unknown subtypes.
				return true;
		}
	}
}
