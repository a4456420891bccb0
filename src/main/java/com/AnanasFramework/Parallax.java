package com.AnanasFramework;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

import com.AnanasApplication;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.LogH;

/**
 * Tilt-driven parallax. Reads the rotation vector sensor and hands the engine how far the device
 * is tilted from its resting pose, through JniCommon.nativeSetParallaxOffset. Both offsets are in
 * -1..1: x follows tilting left/right, y tilting toward/away, in screen axes. The resting pose
 * slowly follows the device, so the scene drifts back to the centre when the player holds still.
 */
public class Parallax implements SensorEventListener
{
	private static final String TAG = "Parallax";

	/** Tilt in radians that gives a full offset of 1 (about 20 degrees). */
	private static final double MAX_TILT = Math.toRadians(20);
	/** Share of the distance the resting pose moves toward the current pose on each event. */
	private static final double RECENTER_FACTOR = 0.01;
	/** Offsets that move less than this are not sent again. */
	private static final double MIN_CHANGE = 0.002;

	private SensorManager m_sensorManager = null;
	private Display m_display = null;
	private boolean m_isTracking = false;
	private boolean m_hasReference = false;
	private double m_referencePitch = 0;
	private double m_referenceRoll = 0;
	private double m_lastX = 0;
	private double m_lastY = 0;

	private final float[] m_rotationMatrix = new float[9];
	private final float[] m_screenMatrix = new float[9];
	private final float[] m_orientation = new float[3];

	/**
	 * Starts tracking. Calling it again while tracking does nothing. Devices without a rotation
	 * vector sensor get no parallax.
	 */
	public void Init()
	{
		if (m_isTracking)
			return;

		Context context = AnanasApplication.getAnanasAppContext();
		if (context == null)
		{
			LogH.w(TAG, "no application context, parallax disabled");
			return;
		}
		m_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (m_sensorManager == null)
			return;

		// The game rotation vector has no magnetometer jitter; the plain one is the fallback.
		Sensor sensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
		if (sensor == null)
			sensor = m_sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (sensor == null)
		{
			LogH.w(TAG, "no rotation vector sensor, parallax disabled");
			return;
		}

		Activity activity = AnanasApplication.mainActivity;
		m_display = activity != null ? activity.getWindowManager().getDefaultDisplay() : null;
		m_hasReference = false;
		m_isTracking = m_sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		LogH.i(TAG, "tracking: " + m_isTracking);
	}

	/**
	 * Stops tracking and centres the scene again.
	 */
	public void StopTrack()
	{
		if (!m_isTracking)
			return;

		m_sensorManager.unregisterListener(this);
		m_isTracking = false;
		m_hasReference = false;
		if (m_lastX != 0 || m_lastY != 0)
		{
			m_lastX = 0;
			m_lastY = 0;
			JniCommon.nativeSetParallaxOffset(0, 0);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (!m_isTracking)
			return;

		SensorManager.getRotationMatrixFromVector(m_rotationMatrix, event.values);
		toScreenAxes(m_rotationMatrix, m_screenMatrix);
		SensorManager.getOrientation(m_screenMatrix, m_orientation);
		final double pitch = m_orientation[1];
		final double roll = m_orientation[2];

		if (!m_hasReference)
		{
			m_referencePitch = pitch;
			m_referenceRoll = roll;
			m_hasReference = true;
			return;
		}

		final double pitchDelta = wrapAngle(pitch - m_referencePitch);
		final double rollDelta = wrapAngle(roll - m_referenceRoll);
		m_referencePitch = wrapAngle(m_referencePitch + pitchDelta * RECENTER_FACTOR);
		m_referenceRoll = wrapAngle(m_referenceRoll + rollDelta * RECENTER_FACTOR);

		final double x = clamp(rollDelta / MAX_TILT);
		final double y = clamp(pitchDelta / MAX_TILT);
		if (Math.abs(x - m_lastX) < MIN_CHANGE && Math.abs(y - m_lastY) < MIN_CHANGE)
			return;

		m_lastX = x;
		m_lastY = y;
		JniCommon.nativeSetParallaxOffset(x, y);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Turns the device-axes rotation into screen axes for the current display rotation, so
	 * landscape left and landscape right tilt the same way on screen.
	 */
	private void toScreenAxes(float[] in, float[] out)
	{
		final int rotation = m_display != null ? m_display.getRotation() : Surface.ROTATION_0;
		switch (rotation)
		{
			case Surface.ROTATION_90:
				SensorManager.remapCoordinateSystem(in, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, out);
				break;
			case Surface.ROTATION_180:
				SensorManager.remapCoordinateSystem(in, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, out);
				break;
			case Surface.ROTATION_270:
				SensorManager.remapCoordinateSystem(in, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, out);
				break;
			default:
				System.arraycopy(in, 0, out, 0, in.length);
				break;
		}
	}

	/** Brings an angle difference into -PI..PI, so crossing the +-PI seam is no jump. */
	private static double wrapAngle(double angle)
	{
		return Math.atan2(Math.sin(angle), Math.cos(angle));
	}

	private static double clamp(double value)
	{
		return Math.max(-1.0, Math.min(1.0, value));
	}
}
