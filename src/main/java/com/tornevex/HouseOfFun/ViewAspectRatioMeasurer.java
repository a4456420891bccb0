package com.tornevex.HouseOfFun;

import android.view.View;

/**
 * Finds the largest size of a fixed aspect ratio (width / height) that fits the measure specs.
 * For example 1.5 inside 1920x1080 gives 1620x1080.
 */
public class ViewAspectRatioMeasurer
{
	private final double m_aspectRatio;
	private int m_measuredWidth = 0;
	private int m_measuredHeight = 0;

	public ViewAspectRatioMeasurer(double aspectRatio)
	{
		m_aspectRatio = aspectRatio;
	}

	/**
	 * An UNSPECIFIED side follows the other one. When both are UNSPECIFIED their sizes are still
	 * used as the bounds.
	 */
	public void measure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode == View.MeasureSpec.UNSPECIFIED && heightMode != View.MeasureSpec.UNSPECIFIED)
		{
			width = (int) Math.round(height * m_aspectRatio);
		}
		else if (heightMode == View.MeasureSpec.UNSPECIFIED && widthMode != View.MeasureSpec.UNSPECIFIED)
		{
			height = (int) Math.round(width / m_aspectRatio);
		}
		else if (width > height * m_aspectRatio)
		{
			// Too wide: the height bounds the size.
			width = (int) Math.round(height * m_aspectRatio);
		}
		else
		{
			// Too tall (or exact): the width bounds the size.
			height = (int) Math.round(width / m_aspectRatio);
		}

		m_measuredWidth = width;
		m_measuredHeight = height;
	}

	public int getMeasuredWidth()
	{
		return m_measuredWidth;
	}

	public int getMeasuredHeight()
	{
		return m_measuredHeight;
	}
}
