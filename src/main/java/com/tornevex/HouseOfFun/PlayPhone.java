/*
 * Single instance, created lazily by GetPlayPhone. Its Init, buyCoins, onResume and onPause do
 * nothing, and getPlatform returns an empty string, so callers see no purchases and no platform
 * name.
 */
package com.tornevex.HouseOfFun;

import android.app.Activity;

public class PlayPhone
{
	static String SECRET_KEY = "YOUR_PLAYPHONE_SECRET_KEY";
	
	String TAG = "PlayPhone";

	Activity m_activity = null;
	boolean m_initCompleted = false;

	public static PlayPhone GetPlayPhone()
	{
		if (sPlayPhone == null)
		{
			sPlayPhone = new PlayPhone();
		}

		return sPlayPhone;
	}

	public void Init(Activity activity)
	{
	}
	
	static PlayPhone sPlayPhone;

	public void buyCoins(String code)
	{
		
	}

	void onResume() 
	{
	}

	void onPause()
	{
	}

	public String getPlatform()
	{
		return "";
	}
}
