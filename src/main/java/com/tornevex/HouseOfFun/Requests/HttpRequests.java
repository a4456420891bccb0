package com.tornevex.HouseOfFun.Requests;

import android.app.Activity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * The object HOFActivity hands to the engine in JniInterface.nativeInit, plus the device IP
 * lookup.
 */
public class HttpRequests
{
	/**
	 * Set by the engine through HOFActivity.ReuseHttpClient.
	 */
	public static boolean s_is_reuseHttpClient = false;

	private final Activity m_activity;

	public HttpRequests(Activity activity)
	{
		m_activity = activity;
	}

	/**
	 * The first non-loopback address of the device's interfaces, IPv4 or IPv6 as asked, or "" when
	 * there is none. IPv6 addresses lose their zone suffix and are upper-cased.
	 */
	public static String getIPAddress(boolean useIPv4)
	{
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
				{
					if (address.isLoopbackAddress())
						continue;

					String host = address.getHostAddress();
					boolean isIPv4 = address instanceof Inet4Address;
					if (useIPv4 && isIPv4)
						return host;
					if (!useIPv4 && !isIPv4)
					{
						int zone = host.indexOf('%');
						return (zone < 0 ? host : host.substring(0, zone)).toUpperCase(Locale.US);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
}
