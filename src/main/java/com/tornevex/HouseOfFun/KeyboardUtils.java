package com.tornevex.HouseOfFun;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Watches the soft keyboard by comparing the window's visible frame with the height of the root
 * view after every layout pass.
 */
public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener
{
	/**
	 * The keyboard counts as shown once it hides more than this share of the root view. Status and
	 * navigation bars alone stay below it, even in landscape.
	 */
	private static final float KEYBOARD_MIN_SHARE = 0.25f;

	public interface SoftKeyboardToggleListener
	{
		/**
		 * frameHeight is the height in pixels of the window part the keyboard leaves visible.
		 */
		void onToggleSoftKeyboard(boolean isVisible, float frameHeight);
	}

	private final View m_rootView;
	private final SoftKeyboardToggleListener m_listener;
	private final Rect m_visibleFrame = new Rect();
	private boolean m_isVisible = false;
	private int m_lastFrameHeight = 0;

	private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener)
	{
		m_rootView = activity.getWindow().getDecorView();
		m_listener = listener;
		m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * The listener hears every show and hide, and every change of the visible height while the
	 * keyboard stays shown. It stays registered for the activity's lifetime.
	 */
	public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener)
	{
		new KeyboardUtils(activity, listener);
	}

	@Override
	public void onGlobalLayout()
	{
		final int rootHeight = m_rootView.getHeight();
		if (rootHeight <= 0)
			return;

		m_rootView.getWindowVisibleDisplayFrame(m_visibleFrame);
		final int frameHeight = m_visibleFrame.height();
		final boolean isVisible = rootHeight - frameHeight > rootHeight * KEYBOARD_MIN_SHARE;

		if (isVisible == m_isVisible && (!isVisible || frameHeight == m_lastFrameHeight))
			return;

		m_isVisible = isVisible;
		m_lastFrameHeight = frameHeight;
		m_listener.onToggleSoftKeyboard(isVisible, frameHeight);
	}

	/**
	 * Hides the soft keyboard attached to the view's window.
	 */
	public static void forceCloseKeyboard(View activeView)
	{
		InputMethodManager imm = (InputMethodManager) activeView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
	}
}
