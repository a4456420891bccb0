package com.AnanasFramework;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.AnanasApplication;

/**
 * Soft keyboard helpers for the engine's text fields.
 */
public class TextField
{
	/**
	 * Hides the soft keyboard of the main activity. Safe from any thread; does nothing before the
	 * activity is set.
	 */
	public static void HideKeyboard()
	{
		final Activity activity = AnanasApplication.mainActivity;
		if (activity == null)
			return;

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (activity.getWindow() == null)
					return;

				View view = activity.getCurrentFocus();
				if (view == null)
					view = activity.getWindow().getDecorView();

				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
	}
}
