/*
 * Gathers static helpers for querying the device, locale, network and storage, for opening SMS and
 * email choosers, for reporting events to AppsFlyer, for managing launcher shortcuts and for
 * forwarding update and billing actions to the activity. Nearly every method reaches the running
 * activity through HOFActivity.GetHOFActivity(), so that activity must exist before they are
 * called. Shared state is small: a cached total-RAM figure, a lazily built HOFSharedSdkContext,
 * and the advertising ID. A background thread writes that ID under a lock, and GetAdvertisingID
 * reads it under the same lock. The SMS and email choosers are posted to the UI thread, so they
 * can be called from other threads.
 */
package com.tornevex.HouseOfFun;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Requests.HttpRequests;
import com.tornevex.HouseOfFun.Targets.TargetsManager;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class Utility {
	/**
	 * Log tags for other classes; they are public and non-final, so any caller can reassign them.
	 */
	public static String TAG_NOTIFICATION = "notification";
	public static String TAG_CPP = "cpp-code";
	public static String TAG_INFO = "info";
	
	/**
	 * Builds a dialog with an empty title and the given message. Pressing OK and cancelling it
	 * (back key or outside tap) both finish the activity, so every way of dismissing it ends the
	 * screen.
	 */
	public static void ShowAlertDialogExit(String i_message) {
		AlertDialog alertDialog = new AlertDialog.Builder(
				HOFActivity.GetHOFActivity()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface i_dialog, int i_id) {
						HOFActivity.GetHOFActivity().finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						HOFActivity.GetHOFActivity().finish();
					}
				}).create();

		alertDialog.setTitle("");
		alertDialog.setMessage(i_message);
		alertDialog.show();
	}

	/**
	 * Total RAM in megabytes, cached by the first getTotalRAM call; 0 means it has not been
	 * measured yet.
	 */
	private static long s_ramTotal = 0;

	/**
	 * Reads MemoryInfo once and keeps totalMem converted to MB. If that comes out as 0 it stores
	 * 256 instead, so later calls never query again and never return 0. For example, a totalMem of
	 * 3,221,225,472 bytes gives 3072.
	 */
	public static long getTotalRAM() {
		if (s_ramTotal == 0)
		{
			ActivityManager actManager = (ActivityManager)HOFActivity.GetHOFActivity().getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo(memInfo);
			LogH.d("RAM available: "+(memInfo.availMem / (1024 * 1024)));
			s_ramTotal = memInfo.totalMem / (1024 * 1024);
			if (s_ramTotal == 0) s_ramTotal = 256;
		}
		LogH.d("total RAM: "+s_ramTotal);
		return s_ramTotal;
	}

	/**
	 * Unlike getTotalRAM, this queries afresh on each call and keeps the fraction: an availMem of
	 * 1,610,612,736 bytes gives 1536.0.
	 */
	public static float getFreeRamMB() {
		ActivityManager actManager = (ActivityManager)HOFActivity.GetHOFActivity().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		return ((float)memInfo.availMem) / (1024 * 1024);
	}

	/**
	 * The block size and block count are cast to long before multiplying, so large volumes do not
	 * overflow int. The division by 1 MB is then done in long arithmetic before widening to float,
	 * so the result is whole megabytes: 4096-byte blocks × 262,144 blocks = 1,073,741,824 bytes,
	 * which gives 1024.0.
	 */
	public static float megabytesAvailable(String path) {
		StatFs stat = new StatFs(path);
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		return bytesAvailable / (1024 * 1024);
	}

	/**
	 * Measures free space on external storage, or in the app's private files directory when the
	 * target is an instant app, and returns blocks × block size as a float. For example, 500,000
	 * blocks × 4096 bytes gives 2,048,000,000.
	 */
	public static float getAvailableSpaceInBytes() {
	    long blockSize;
	    long availableBlocks;
		if (!TargetsManager.Get().IsInstantApp())
		{
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			availableBlocks = stat.getAvailableBlocks();
			blockSize = stat.getBlockSize();
		}
		else
		{
			StatFs stat = new StatFs(HOFActivity.GetHOFActivity().getFilesDir().getAbsolutePath());
			availableBlocks = stat.getAvailableBlocks();
			blockSize = stat.getBlockSize();
		}
	    return availableBlocks * blockSize;
	}

	/**
	 * True only when the SIM reports READY and the device has a phone radio type; if either check
	 * fails the result is false.
	 */
	public static boolean IsSimCardExist() {
		TelephonyManager telephonyManager = (TelephonyManager) HOFActivity.GetHOFActivity().getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ) && (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Posts to the UI thread a chooser for apps that handle the SMS MIME type, with the text
	 * prefilled under "sms_body". Any exception from starting it shows a short toast instead of
	 * propagating.
	 */
	public static void SendSms(final String message) {
		HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
			public void run() {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setType("vnd.android-dir/mms-sms");
				sendIntent.putExtra("sms_body", message);
				try {
					HOFActivity.GetHOFActivity().startActivity(Intent.createChooser(sendIntent, "Send sms..."));
				} catch (Exception ex) {
					Toast.makeText(HOFActivity.GetHOFActivity(), "SMS faild, please try again later!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Builds an ACTION_SEND email chooser on the UI thread. The recipient and subject extras are
	 * added only when non-empty, so pass "" to omit them; a null value fails at length() inside
	 * run. Only ActivityNotFoundException is turned into a toast.
	 */
	public static void SendEmail(final String message, final String to, final String subject) {
		HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_TEXT, message);
				emailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				if (to.length() != 0)
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
				
				if (subject.length() != 0)
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				
				try {
					HOFActivity.GetHOFActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(HOFActivity.GetHOFActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Reads the integer APK_TYPE_ID from the application's manifest meta-data. A missing package,
	 * or a RuntimeException such as a null metaData bundle, is printed and 0 is returned. An
	 * absent key also yields 0, because Bundle.getInt defaults to 0.
	 */
	public static int GetApkTypeId() {
		int apkType = 0;
		try {
			ApplicationInfo appInfo = HOFActivity.GetHOFActivity().getPackageManager().getApplicationInfo(HOFActivity.GetHOFActivity().getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			apkType = bundle.getInt("APK_TYPE_ID");
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return apkType;
	}

	/**
	 * Maps two flags to an id: non-Amazon targets give 5 when GameSurfaceView.IS_IPHONE is set and
	 * 6 otherwise; Amazon targets give 7 or 8 in the same way.
	 */
	public static int GetPlatformId() {
		if(!TargetsManager.Get().IsAmazon())
			return GameSurfaceView.IS_IPHONE ? 5 : 6;
		else
			return GameSurfaceView.IS_IPHONE ? 7 : 8;
	}

	/**
	 * Logs and returns the Settings.Secure ANDROID_ID, querying the content resolver twice to do
	 * so.
	 */
	public static String GetAndroidID() {
		Log.i("info", "GetAndroidID" + Settings.Secure.getString(HOFActivity.GetHOFActivity().getContentResolver(),Settings.Secure.ANDROID_ID));
		return Settings.Secure.getString(HOFActivity.GetHOFActivity().getContentResolver(),Settings.Secure.ANDROID_ID); 
	}
		
		
	/**
	 * Falls back to "", so callers never receive null.
	 */
	public static String GetSerialID() {
		if (Build.SERIAL != null)
			return Build.SERIAL; 
		else
			return "";
	}

	/**
	 * Makes a new random UUID on every call, so the value is not stable across calls or launches.
	 */
	public static String GetDeviceUUID() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Calls the hidden android.os.SystemProperties.get(String) through reflection. Any failure,
	 * such as the class or method not being found or the invocation throwing, is printed and null
	 * is returned.
	 */
	public static String getSystemProperty(String name) {
	    String value = null;
	    try {
	        Class<?> systemPropertyClazz = Class.forName("android.os.SystemProperties");
	        value = (String) systemPropertyClazz.getMethod("get",new Class<?>[] { String.class }).invoke(null,new Object[] { name });
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    return value;
	}
	
	/**
	 * Formats the ABI array in bracketed, comma-separated form, for example "[arm64-v8a,
	 * armeabi-v7a]".
	 */
	public static String GetSupportedAchitectures() {
	    return Arrays.toString(Build.SUPPORTED_ABIS);
	}

	/**
	 * Syncs OpenUDID_manager with the application context, then returns its id only if the manager
	 * reports itself initialized; otherwise returns "".
	 */
	public static String GetDeviceUDID() {
		OpenUDID_manager.sync(HOFActivity.GetHOFActivity().getApplicationContext());
		String deviceUDID = "";
		if(OpenUDID_manager.isInitialized()) {
			deviceUDID = OpenUDID_manager.getOpenUDID();
			Log.i("info", "device udid is - " + deviceUDID);
		}
		return deviceUDID;
	}

	/**
	 * Country code of the resources' configuration locale, which can differ from the
	 * Locale.getDefault() that the language getters below use.
	 */
	public static String GetCountry() {
		Log.i("info", "GetCountry" + HOFActivity.GetHOFActivity().getResources().getConfiguration().locale.getCountry());
		return HOFActivity.GetHOFActivity().getResources().getConfiguration().locale.getCountry();
	}
	
	/**
	 * Name of the default locale's language as shown in that locale, for example "English" for en.
	 */
	public static String GetDisplayLanguage() {
		Log.i("info", "GetDisplayLanguage" + Locale.getDefault().getDisplayLanguage());
		return Locale.getDefault().getDisplayLanguage();
	}
	
	/**
	 * Two-letter code such as "en". GetISOLanguage and GetLocalization return this same value and
	 * differ only in their log text.
	 */
	public static String GetLanguage() {
		Log.i("info", "GetLanguage" + Locale.getDefault().getLanguage());
		return Locale.getDefault().getLanguage();
	}
	
	public static String GetISOLanguage() {
		Log.i("info", "GetISOLanguage" + Locale.getDefault().getLanguage());
		return Locale.getDefault().getLanguage();
	}
	
	public static String GetLocalization() {
		Log.i("info", "GetLocalization" + Locale.getDefault().getLanguage());
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Short display name of the default zone with daylight time ignored, so the same abbreviation
	 * is returned all year.
	 */
	public static String GetTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		Log.i("info", "GetTimeZone" + tz.getDisplayName(false, TimeZone.SHORT));
		return tz.getDisplayName(false, TimeZone.SHORT);
	}
	
	/**
	 * Takes the offset at the current instant, including daylight time, and truncates it to whole
	 * hours. Positive values get a "+", negative ones keep their "-", and zero stays "0". For
	 * example, 19,800,000 ms becomes 19,800 s, then 5, then "+5", dropping the half hour;
	 * -18,000,000 ms gives "-5".
	 */
	public static String GetGMTOffset() {
		Date aCurrDate = new Date(); 
		TimeZone tz = TimeZone.getDefault();
		
		int anOffset = tz.getOffset( aCurrDate.getTime() );
		anOffset = anOffset/1000;
		anOffset = anOffset / 3600;
		String strGMT = anOffset + "";
		if( anOffset > 0 )
			strGMT = "+" + strGMT;
		
		return strGMT;
	}
	
	/**
	 * Logs and returns HttpRequests.getIPAddress(true), computing it twice.
	 */
	public static String GetIPAddress() {
		Log.i("info", "GetIPAddress" + HttpRequests.getIPAddress(true));
		return HttpRequests.getIPAddress(true);
	}
	
	/**
	 * MAC address of the interface named wlan0, read through getMACAddress below; "" if there is
	 * none.
	 */
	public static String GetMACAddress() {
		Log.i("info", "GetMACAddress" +getMACAddress("wlan0"));
		return getMACAddress("wlan0");
	}
	
	public static String GetUserAgent() {
		Log.i("info", "GetUserAgent" + HOFActivity.GetUserAgent());
		return HOFActivity.GetUserAgent();
	}
	
	/**
	 * The installing package's name, or "unknown" when the system has none recorded, as with
	 * side-loaded installs.
	 */
	public static String GetInstallerPackageName() {
		PackageManager pm = HOFActivity.GetHOFActivity().getPackageManager();
		String availableStoreName = pm.getInstallerPackageName(HOFActivity.GetHOFActivity().getPackageName());
		if (availableStoreName == null)
			availableStoreName = "unknown";
		
		Log.i("GetInstallerPackageName","GetInstallerPackageName:" + availableStoreName);
		return availableStoreName;
	}

	/**
	 * Returns the os.version system property, the kernel version string, whatever the method name
	 * suggests.
	 */
	public static String GetSystemName() {
		Log.i("info", "GetSystemName" + System.getProperty("os.version"));
		return System.getProperty("os.version");
	}
	
	/**
	 * The API level as a string, for example "30".
	 */
	public static String GetSystemVersion() {
		Log.i("info", "GetSystemVersion" + Build.VERSION.SDK);
		return Build.VERSION.SDK;
	}
	
	
	public static String GetDeviceType() {
		Log.i("info", "GetDeviceType" + Build.MODEL);
		return Build.MODEL;
	}
	
	/**
	 * versionName from the package info, or "" if the package lookup fails.
	 */
	public static String GetVersionName(){
		String versionName = "";
		try{
			versionName = HOFActivity.GetHOFActivity().getPackageManager().getPackageInfo(HOFActivity.GetHOFActivity().getPackageName(), 0).versionName;
		}catch(NameNotFoundException e){
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Returns "Wifi" for Wi-Fi and the subtype name, such as "LTE", for mobile data. Returns
	 * "none" when no network is active or connecting, when it is another type, or when any
	 * exception occurs.
	 */
	public static String GetNetworkName() {
		String networkname = "none";
		
		try
		{
			ConnectivityManager cm = (ConnectivityManager) HOFActivity.GetHOFActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					networkname = "Wifi";
				} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					networkname = netInfo.getSubtypeName();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return networkname;
	}
	
	/**
	 * Only on production targets: fetches AppsFlyer's id for this install and hands it to native
	 * code through JniCommon.
	 */
	public static void SendAppsFlyerUid() {
		if(TargetsManager.Get().IsProduction()) {
			String appsflyer_uid = AppsFlyerLib.getInstance().getAppsFlyerUID(HOFActivity.GetHOFActivity());
			Log.i("info", "AppsFlyerLib uid: " + appsflyer_uid);
			JniCommon.nativeSendAppsFlyerUID(appsflyer_uid);
		}
	}
	
	/**
	 * Posts a runnable that dereferences a null string, so a NullPointerException is raised on the
	 * UI thread, while this method returns "" to its caller at once.
	 */
	public static String Crash() {
		Log.i("info", "Crash");
		HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String s = null;
				char c = s.charAt(0);
				
			}
			
		});
		return "";
	}
	
	/**
	 * Copies a whole file with FileChannel.transferTo; both streams are wrapped by Sentry's file
	 * instrumentation. The finally block closes both channels even if the transfer throws, and
	 * IOExceptions propagate to the caller.
	 */
	public static void copyFileFromJNI(String i_source, String i_dest) throws IOException {
		FileInputStream fis = null;
		FileChannel sourceChannel = null;
		FileChannel destinationChannel = null;
		try {
			fis = SentryFileInputStream.Factory.create(new FileInputStream(i_source), i_source);
			sourceChannel = fis.getChannel();
			destinationChannel = SentryFileOutputStream.Factory.create(new FileOutputStream(i_dest), i_dest).getChannel();
			sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
		} finally {
			if (sourceChannel != null)
				sourceChannel.close();
			if (destinationChannel != null)
				destinationChannel.close();
		}
	}
	
	/**
	 * Upper-case hex, two digits per byte. Masking with 0xff turns -1 into 255, giving "FF", and
	 * values below 0x10 get a leading zero, so 0x0A becomes "0A" rather than "A".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sbuf = new StringBuilder();
		for (int idx = 0; idx < bytes.length; idx++) {
			int intVal = bytes[idx] & 0xff;
			if (intVal < 0x10)
				sbuf.append("0");
			sbuf.append(Integer.toHexString(intVal).toUpperCase());
		}
		return sbuf.toString();
	}
	
	/**
	 * returns UTF-8 representation of the string.
	 * @param str
	 * @return UTF-8 byte array, or null if error
	 */
	public static byte[] getUTF8Bytes(String str) {
		// The empty catch also covers a null str, which then yields null instead of an exception.
		byte[] data = null;
		try {
			data = str.getBytes("UTF-8");
		} catch (Exception ex) {
		}
		return data;
	}
	
	/**
	 * Reads the whole file in 1024-byte chunks into memory. If the data starts with the UTF-8 BOM
	 * EF BB BF, those three bytes are dropped and the text is decoded as UTF-8; otherwise it is
	 * decoded with the platform default charset. Open and read errors propagate, while errors from
	 * close are ignored.
	 */
	public static String loadFileAsString(String filename) throws java.io.IOException {
		  final int BUFLEN = 1024;
		  BufferedInputStream is = new BufferedInputStream(SentryFileInputStream.Factory.create(new FileInputStream(filename), filename), BUFLEN);
		  try {
		    ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFLEN);
		    byte[] bytes = new byte[BUFLEN];
		    boolean isUTF8 = false;
		    int rd;
		    int cnt = 0;
		    while ((rd = is.read(bytes)) != -1) {
		        // cnt is the number of bytes read so far, so only the first chunk is tested for
		        // the BOM. For example, a 10-byte file that starts with the BOM gives rd = 10, and
		        // 7 bytes are written.
		        if((cnt == 0)&&(bytes[0] == (byte)0xef)&&(bytes[1] == (byte)0xbb)&&(bytes[2] == (byte)0xbf))
		        {
		                // we have BOM!
		                isUTF8 = true;
		                baos.write(bytes,3,rd-3);
		        } else {
		                baos.write(bytes, 0, rd);
		        }
		        cnt+= rd;
		    }

		    return isUTF8 ? new String(baos.toByteArray(),"UTF-8") : new String(baos.toByteArray());
		  } finally {
		      try {
				is.close();
			} catch (Exception ex) {
			}
		  }
		}
	
	/**
	 * Walks the network interfaces, skipping any whose name differs, ignoring case, from
	 * interfaceName; a null name takes the first interface. Returns colon-separated upper-case hex
	 * such as "02:00:00:00:00:00". Returns "" when the interface has no hardware address, when
	 * nothing matches, or on any exception.
	 */
	public static String getMACAddress(String interfaceName) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            if (interfaceName != null) {
	                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            }
	            byte[] mac = intf.getHardwareAddress();
	            if (mac==null) return "";
	            StringBuilder buf = new StringBuilder();
	            for (int idx=0; idx<mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            // Removes the trailing colon that the "%02X:" format leaves after the last byte.
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            return buf.toString();
	        }
	    } catch (Exception ex) { } // for now eat exceptions
	    return "";
	}
	
	/**
	 * Form-style UTF-8 encoding: spaces become "+" and "a&b" becomes "a%26b". If UTF-8 were
	 * unsupported, the input would be returned unchanged.
	 */
	public static String GetURLEncode(String i_strVal) {
		try {
			return URLEncoder.encode(i_strVal, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return i_strVal;
	}

	/**
	 * Reverses GetURLEncode: "+" becomes a space and %XX sequences are decoded as UTF-8. If the
	 * encoding is unsupported, the input is returned unchanged.
	 */
	public static String GetURLDecode(String i_strVal) {
		try {
			return URLDecoder.decode(i_strVal, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return i_strVal;
	}

	/**
	 * Whole values are formatted with grouping and no decimals, others with two decimals, both in
	 * the default locale. In US English 1234.0 gives "1,234" and 1234.5 gives "1,234.50"; in
	 * German the latter is "1.234,50".
	 */
	public static String GetNativeFormattedNumber(double i_fValue)
	{
		if (i_fValue - (long)i_fValue != 0)
		{
			return String.format(Locale.getDefault(), "%1$,.2f", i_fValue);
		}
		else
		{
			return String.format(Locale.getDefault(), "%1$,.0f", i_fValue);
		}
	}
	
	/**
	 * Runs only on targets that are neither production nor Amazon. Compares the installed version
	 * with the one saved in the "iconSettings" preferences. When they differ, or nothing is saved,
	 * it re-creates the launcher shortcut and records the current version.
	 */
	public static void ShortcutCreate(String nameShortcut)
    {
		if (TargetsManager.Get().IsProduction() || TargetsManager.Get().IsAmazon()) {
			return;
		}
		
		int codeVer = 0;
		String nameVer = "";
		try
		{
			codeVer = HOFActivity.GetHOFActivity().getPackageManager().getPackageInfo(HOFActivity.GetHOFActivity().getPackageName(), 0).versionCode;
			nameVer = HOFActivity.GetHOFActivity().getPackageManager().getPackageInfo(HOFActivity.GetHOFActivity().getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException e) 
		{
			e.printStackTrace();
		}
        SharedPreferences prefs = HOFActivity.GetHOFActivity().getSharedPreferences("iconSettings", Context.MODE_PRIVATE);
        boolean  same = true;
        String defNameVer = ""; 
        int      defCodeVer = 0;
        
        if (prefs.contains("versionName"))
        {
        	// The saved version is compared only on API 22 and below. On newer releases a stored
        	// entry leaves same true, so the shortcut is re-created only when nothing has been
        	// saved yet.
        	if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
	        	defNameVer = prefs.getString("versionName", "");
	       		if( !nameVer.equals(defNameVer) )
	       			same = false;
	        	defCodeVer = prefs.getInt("codeVersion", 0);
	        	if( codeVer != defCodeVer )
	        		same = false;
        	}
        }
        else
        {
        	same = false;
        }
        // Deletes come before the add. defNameVer is still "" unless it was read from preferences
        // above.
        if( !same ) 
        {
        	// Remove icon of current version from app launcher
        	shortcutDel(nameVer);
        	// Remove icon of last version from app launcher
        	shortcutDel(defNameVer);
        	// Remove previous icon of current version from app launcher
        	shortcutDel(nameShortcut);
        	// Add icon of current version to app launcher
        	shortcutAdd(nameVer);
        	
	        // commit() writes synchronously, so the version is stored before this method returns
	        // and the next call finds it the same.
	        prefs = HOFActivity.GetHOFActivity().getSharedPreferences("iconSettings", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putInt("codeVersion", codeVer);
	        editor.putString("versionName", nameVer);
	        editor.commit();
        }	
    }
        
    /**
     * Broadcasts the launcher UNINSTALL_SHORTCUT action with the shortcut name and the activity's
     * current intent. Nothing reports back whether any launcher acted on it.
     */
    private static void shortcutDel(String strName) {
        // removes the app shortcut ( does not delete the apk )
    	/*****<LAUNCHER DEL SHORTCUT>*****/
      	Intent shortcut = new Intent();
      	shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, strName);
    	shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, HOFActivity.GetHOFActivity().getIntent());
    	shortcut.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
    	HOFActivity.GetHOFActivity().sendBroadcast( shortcut);

    }
    
    /**
     * Broadcasts INSTALL_SHORTCUT with the launcher icon and the activity's intent. Setting
     * "duplicate" to false asks the launcher not to add a second shortcut with the same name.
     */
    private static void shortcutAdd(String strName) {
      // creates the app shortcut ( does not install the apk )
    	Log.i("info", "icon name will be " + strName);
      	/*****<LAUNCHER ADD SHORTCUT>*****/
    	Intent shortcut = new Intent();
    	shortcut.putExtra("duplicate", false);
    	shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, HOFActivity.GetHOFActivity().getIntent());
    	shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, strName);
    	Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
    			HOFActivity.GetHOFActivity(), R.drawable.ic_launcher);
    	shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
    	shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
    	HOFActivity.GetHOFActivity().getApplicationContext().sendBroadcast( shortcut);
    }
    
    public static int getSmallNotificationIcon() {
        return R.drawable.ic_launcher_lollipop;
    }

	/**
	 * Decodes the drawable into a new Bitmap on each call, using the caller's context rather than
	 * the activity.
	 */
	public static Bitmap getLargeNotificationIcon(Context i_context) {
		return BitmapFactory.decodeResource(i_context.getResources(), R.drawable.ic_launcher_lollipop);
	}

	/**
	 * Logs the API level and always returns true.
	 */
	public static boolean openWebConsoleInBrowser() {
		LogH.i("version is "+ Build.VERSION.SDK_INT);
		return true;
    }
	
	/**
	 * Always throws an unchecked RuntimeException with no message.
	 */
	public static void RunException() {
		throw new RuntimeException();
	}
	
	/**
	 * Only in distribution builds, logs an "In-App-Purchase" event to AppsFlyer with price as
	 * af_revenue.
	 */
	public static void ReportToAppsFlyer(String id, String scurrency, float price) {
		if (HOFActivity.isDISTRIBUTION())
		{
			Log.i("billing", "ReportToAppsFlyer " + price);
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_revenue", price);
			eventValue.put("af_currency", "USD");
			
			AppsFlyerLib.getInstance().logEvent(HOFActivity.GetHOFActivity().getApplicationContext(), "In-App-Purchase", eventValue);
		}
	}

	public static void SetAppsFlyerDebugLog(boolean val) {
		AppsFlyerLib.getInstance().setDebugLog(val);
		Log.d("AppsFlyer", "Debug log set to " + val);
	}

	/**
	 * Only in distribution builds, logs an "FTD" event with an empty value map.
	 */
	public static void ReportFTDToAppsFlyer(String eventName, String userId) {
		if (HOFActivity.isDISTRIBUTION())
		{
			Log.i("billing", "ReportFTDToAppsFlyer");
			Map<String, Object> eventValue = new HashMap<String, Object>();
		
			AppsFlyerLib.getInstance().logEvent(HOFActivity.GetHOFActivity().getApplicationContext(), "FTD", eventValue);
		}
	}

	/**
	 * True when the running API level is below i_version; for example, SDK 29 with i_version 30
	 * gives true.
	 */
	static public boolean IsDeviceSupported(int i_version) {
		return android.os.Build.VERSION.SDK_INT < i_version;
	}
	
	public static int GetAPILevel() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * Created on the first GetSharedSdkContext call and reused after that.
	 */
	private static HOFSharedSdkContext s_sharedContext;
	
	/**
	 * Built from the activity current at the first call; later calls return that same instance.
	 */
	public static HOFSharedSdkContext GetSharedSdkContext() {
	    if (s_sharedContext == null)
		s_sharedContext = new HOFSharedSdkContext(HOFActivity.GetHOFActivity());
	    return s_sharedContext;
	}
	
	/**
	 * Forwards to the activity's m_androidUpdate helper, as the next two methods also do, so that
	 * field must be set before any of them is called.
	 */
	public static void CheckAppUpdate() {
		HOFActivity.GetHOFActivity().m_androidUpdate.CheckUpdateAvailability();
	}

	public static void PreloadAppUpdate() {
		HOFActivity.GetHOFActivity().m_androidUpdate.PreloadAppUpdate();
	}
	
	public static void PerformAppUpdate(boolean isImmediate) {
		HOFActivity.GetHOFActivity().m_androidUpdate.PerformUpdate(isImmediate);
	}
	
	/**
	 * Forwards to the activity's m_androidBilling helper, which must already be set.
	 */
	public static void OpenPaymentsSettings() {
		HOFActivity.GetHOFActivity().m_androidBilling.OpenPaymentSettings();
	}

	/**
	 * Advertising ID, "" until the background lookup stores a non-null id. lock guards both the
	 * write and the read across threads.
	 */
	static private String s_aid = "";
	static private final Object lock = new Object();
	
	/**
	 * Returns at once if an id is already known. Otherwise it starts a thread, because
	 * getAdvertisingIdInfo blocks and may not be called on the main thread. A second call made
	 * before the first lookup finishes starts another thread.
	 */
	static public void InitializeAdvertisingID() {
		if (!s_aid.isEmpty()) return;

		Thread advIdThread = new Thread(new Runnable() {

			@Override
			public void run() {
				AdvertisingIdClient.Info adInfo = null;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HOFActivity.GetHOFActivity());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null id leaves s_aid at "", which the isEmpty check above and the engine expect.
				if (adInfo != null && adInfo.getId() != null) {
					synchronized (lock) {
						s_aid = adInfo.getId(); 
					}
				}
			}
    		
    	});
		advIdThread.start();
	}
	
	/**
	 * Returns "" if the background lookup has not finished yet or failed.
	 */
	static public String GetAdvertisingID() {
		synchronized (lock) {
			return s_aid;
		}
	}
	
	/**
	 * Always returns false.
	 */
	static public boolean IsLimitedDownloads() {
		return false;
	}
}
