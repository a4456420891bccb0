/*
 * Single instance, created lazily by GetSamsungInApp. Init, buyCoins and getOwnedList have empty
 * bodies, so no purchase starts and no owned list is produced.
 */
package com.tornevex.HouseOfFun;

import android.app.Activity;

public class SamsungInApp
{
	String TAG = "SamsungInApp";
	Activity m_activity;
	boolean m_initCompleted = false;

	public static SamsungInApp GetSamsungInApp()
	{
		if (sSamsungInApp == null)
		{
			sSamsungInApp = new SamsungInApp();
		}
		
		return sSamsungInApp;
	}
	
	static SamsungInApp sSamsungInApp;

	public void Init(Activity activity)
	{
		
	}


	public void buyCoins(String code, String price)
	{
		
	}


	public void getOwnedList()
	{
	}
}
