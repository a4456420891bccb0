package com.AnanasFramework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.AnanasApplication;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.LogH;

/**
 * Feeds the linear acceleration sensor (acceleration without gravity, m/s^2, in the sensor's
 * device axes) to the engine through JniCommon.SetLinearAcceleration. Only one registration
 * exists at a time, so the static Stop() can end it from anywhere.
 */
public class DeviceSensors
{
	private static final String TAG = "DeviceSensors";

	private static SensorManager s_sensorManager = null;
	private static boolean s_isRunning = false;

	private static final SensorEventListener s_listener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (s_isRunning)
				JniCommon.SetLinearAcceleration(event.values[0], event.values[1], event.values[2]);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	/**
	 * Starts listening. Calling it again while running does nothing. Devices without a linear
	 * acceleration sensor send nothing.
	 */
	public void Init()
	{
		if (s_isRunning)
			return;

		Context context = AnanasApplication.getAnanasAppContext();
		if (context == null)
		{
			LogH.w(TAG, "no application context, sensors disabled");
			return;
		}
		s_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (s_sensorManager == null)
			return;

		Sensor sensor = s_sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		if (sensor == null)
		{
			LogH.w(TAG, "no linear acceleration sensor");
			return;
		}
		s_isRunning = s_sensorManager.registerListener(s_listener, sensor, SensorManager.SENSOR_DELAY_GAME);
		LogH.i(TAG, "linear acceleration: " + s_isRunning);
	}

	public static void Stop()
	{
		if (!s_isRunning)
			return;

		s_sensorManager.unregisterListener(s_listener);
		s_isRunning = false;
	}
}
