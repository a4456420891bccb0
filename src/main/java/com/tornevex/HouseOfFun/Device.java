/*
 * Answers device queries for the game (free memory, screen class, storage state, squareness,
 * keyboard height) and applies orientation and keep-screen-on settings to the running activity.
 * Most methods reach the activity through HOFActivity.GetHOFActivity() or
 * HOFActivity.GetMainLayout(), so it must be alive. Orientation works in two directions: the
 * requested orientation goes to the activity, while the display rotation or window size goes to
 * native code through JniCommon and JniInterface. Each storage check that returns false has first
 * raised an exit dialog through Utility.ShowAlertDialogExit.
 */
package com.tornevex.HouseOfFun;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.JniInterface;
import com.tornevex.HouseOfFun.Targets.TargetsManager;

public class Device
{

	/** Returns the available system memory in megabytes */
	public static long GetAvailableMemeory()
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) HOFActivity.GetHOFActivity().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// 1048576 is 1024 × 1024, and integer division rounds down; for example, 1,610,612,736
		// bytes gives 1536.
		return mi.availMem / 1048576L;
	}

	/** True for small or normal screens with low or medium density */
	public static boolean GetIsLowRes()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		HOFActivity.GetHOFActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LogH.i("Device", "GetIsLowRes " + metrics.densityDpi);
		// Both tests must hold: a large screen at medium density returns false, and so does a
		// normal screen at high density.
		return (((HOFActivity.GetHOFActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) || ((HOFActivity.GetHOFActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL))
				&& (metrics.densityDpi == DisplayMetrics.DENSITY_LOW || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM);
	}

	/** Check if external storage is mounted, read-only or writable */
	public static boolean GetIsSDCardExist()
	{
		String FLASH_WARNING_STRING = "Cannot get access to external storage device. Check if SD card is connected to your android device and try again.";
		String sdCardStatus = android.os.Environment.getExternalStorageState();

		// Read-only media counts as present here, whereas GerIsSDCardReady accepts only
		// MEDIA_MOUNTED.
		if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCardStatus) || android.os.Environment.MEDIA_MOUNTED.equals(sdCardStatus))
			return true;

		// SD card is not present.
		Utility.ShowAlertDialogExit(FLASH_WARNING_STRING);
		return false;
	}

	public static boolean GerIsSDCardReady()
	{
		// Instant apps skip the storage check and report ready without any dialog.
		if (TargetsManager.Get().IsInstantApp())
		{
			return true;
		}

		final String FLASH_WARNING_STRING = "Cannot get access to external storage device. Check if SD card is connected to your android device and try again.";
		String sdCardStatus = android.os.Environment.getExternalStorageState();

		if (android.os.Environment.MEDIA_MOUNTED.equals(sdCardStatus) == false)
		{
			Utility.ShowAlertDialogExit(FLASH_WARNING_STRING);
			return false;
		}
		return true;
	}

	public static boolean GetSDCardConnectedState()
	{
		final String FLASH_WARNING_STRING = "Cannot get access to external storage device. Please connect your SD card.";
		String sdCardStatus = android.os.Environment.getExternalStorageState();

		// Only MEDIA_SHARED counts as disconnected; removed or unmounted states still return true.
		if (android.os.Environment.MEDIA_SHARED.equals(sdCardStatus))
		{
			Utility.ShowAlertDialogExit(FLASH_WARNING_STRING);
			return false;
		}

		return true;
	}

	/** Check if Display is Square-Shaped. Return true if it is. */
	public static boolean IsNearSquareDisplay()
	{
		DisplayMetrics dm = new DisplayMetrics();
		HOFActivity.GetHOFActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		int longestSide = Math.max(dm.widthPixels, dm.heightPixels);
		int shortestSide = Math.min(dm.widthPixels, dm.heightPixels);
		// Real metrics include system bars. For example, 1000×1080 gives 1.08 and returns true,
		// while 1080×1920 gives 1.78 and returns false; the guard on shortestSide avoids dividing
		// by zero.
		return shortestSide > 0 && (float)longestSide/shortestSide < 1.1f;
	}

	/** Set Device orientation and pass it to the native side */
	public static void SerDeviceOrientation(boolean _isLandscape)
	{
		// On PC no orientation is requested from the activity; the native side is told the size
		// instead.
		if (HOFActivity.GetIsPC())
		{
			if(HOFActivity.GetIsGooglePlayPC())
			{
				// Size is taken from the main layout, not from the view
				if ((HOFActivity.GetMainLayout().getWidth() > 0) && (HOFActivity.GetMainLayout().getHeight() > 0))
				{
					int cx = HOFActivity.GetMainLayout().getWidth();
					int cy = HOFActivity.GetMainLayout().getHeight();

					JniInterface.nativeResize(cx, cy, GameSurfaceView.updateScreenInches(HOFActivity.GetHOFActivity(), cx, cy));
				}
				else
				{
					// Before the layout has been measured, 0×0 is sent together with the cached
					// GameSurfaceView.s_screenInches.
					JniInterface.nativeResize(0, 0, GameSurfaceView.s_screenInches);
				}
			}
			else
			{
				JniInterface.nativeResize(0, 0, GameSurfaceView.s_screenInches);
			}
			// PC always reports orientation code 0 and leaves the switch itself to
			// GameSurfaceView.
			JniCommon.setOrientation(0);
			GameSurfaceView.Instance().onOrientationChange(_isLandscape);
		}
		else
		{
			// setRequestedOrientation does not rotate synchronously, so the rotation read below is
			// the one in effect at call time.
			Display currentDisplay = ((WindowManager)HOFActivity.GetHOFActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();

			if (_isLandscape)
			{
				HOFActivity.GetHOFActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else
			{
				HOFActivity.GetHOFActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// Native orientation codes: 0 portrait, 2 for 270 degrees, 3 for 90 degrees
			switch (currentDisplay.getRotation())
			{
				case Surface.ROTATION_270:
					JniCommon.setOrientation(2);
					break;

				case Surface.ROTATION_90:
					JniCommon.setOrientation(3);
					break;

				// ROTATION_0 and ROTATION_180 both map to code 0.
				default:
					JniCommon.setOrientation(0);
					break;
			}
		}
	}

	/** Allows application to get all needed data about screen orientation and set to the game screen correctly */
	public static void CheckScreenOrientation()
	{

		if (HOFActivity.GetIsPC())
		{
			return;
		}

		try
		{
			final SensorManager sensorManager = (SensorManager) HOFActivity.GetHOFActivity().getSystemService(Context.SENSOR_SERVICE);

			//In our game we support only portrait or full sensor landscape mode
			boolean isPortraitMode = false;
			// isPortraitMode becomes true only when an accelerometer exists; it picks
			// sensor-driven landscape over fixed landscape.
			if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
			{
				isPortraitMode = true;
			}

			// The native side chooses landscape or portrait, and portrait is always fixed rather
			// than sensor-driven.
			if (JniCommon.nativeIsLandscapeOrientation())
			{
				if (isPortraitMode)
				{
					LogH.i("info", "screen orientantion set to SCREEN_ORIENTATION_SENSOR_LANDSCAPE");
					HOFActivity.GetHOFActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
				else
				{
					LogH.i("info", "screen orientantion set to SCREEN_ORIENTATION_LANDSCAPE");
					HOFActivity.GetHOFActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
			else
			{
				LogH.i("info", "screen orientantion set to SCREEN_ORIENTATION_SENSOR_PORTRAIT");
				HOFActivity.GetHOFActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		catch (Exception ex)
		{
			// On any exception the trace is printed and the requested orientation is left as it
			// was.
			ex.printStackTrace();
		}
	}

	public static void SetStandByModeDisabled(final boolean isDisabled)
	{
			// Window flags must be changed on the UI thread, so the change is posted and this
			// method returns before it takes effect.
			HOFActivity.GetHOFActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
						{
								if (isDisabled)
								{
									// FLAG_KEEP_SCREEN_ON keeps the display awake while this
									// window is visible; clearing the flag restores the normal
									// timeout.
									HOFActivity.GetHOFActivity().getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								}
								else
								{
									HOFActivity.GetHOFActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								}
						}
				}
			);
	}

	public static float GetKeyboardHeight()
	{
		Point size = new Point();
		HOFActivity.GetHOFActivity().getWindowManager().getDefaultDisplay().getSize(size);

		Rect r = new Rect();
		HOFActivity.GetMainLayout().getWindowVisibleDisplayFrame(r);

		// Height not covered by the visible frame, expressed as a fraction of display height; for
		// example, 2000 px with a 1200 px frame gives 800 / 2000 = 0.4.
		int hiddenHeight = (size.y - r.height());

		// A zero height returns 0 instead of the Infinity or NaN that float division would give.
		if ( size.y > 0)
		{
			return (float)hiddenHeight / size.y;
		}


		return 0.f;
	}
}
