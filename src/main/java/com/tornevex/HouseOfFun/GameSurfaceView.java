/*
 * Hosts the game's rendering surface and turns Android input into commands for a separate render
 * thread. GameSurfaceView registers as the surface callback of a GameView and starts a
 * GameRenderer. It forwards surface lifecycle, pause/resume, touch, mouse, keyboard and purchase
 * results through send(), which hands each command to the renderer's handler. GameView translates
 * keys, mouse hover and wheel, and gamepad sticks into native key names, mouse moves and a virtual
 * cursor in view pixels, which a VirtualCursorOverlay draws. Gamepad clicks go to the topmost
 * WebViewOGL under the cursor when there is one, otherwise they become synthetic touches on the
 * surface.
 */
package com.tornevex.HouseOfFun;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.util.Consumer;

import com.AnanasApplication;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.JniInterface;
import com.tornevex.HouseOfFun.Jni.JniPurchases;
import com.tornevex.HouseOfFun.Targets.TargetsManager;
import com.tornevex.HouseOfFun.vogl.VOGLManager;
import com.tornevex.HouseOfFun.vogl.WebViewOGL;

import java.util.Arrays;

public class GameSurfaceView implements android.view.SurfaceHolder.Callback
{
	/**
	 * Set by the constructor to the most recently created instance; Instance() returns null before
	 * any GameSurfaceView exists.
	 */
	static private GameSurfaceView s_instance;
	public static GameSurfaceView Instance()
	{
		return s_instance;
	}

	/**
	 * Filled by GameView.initView from the device's required GL ES version, where 0x20000 and
	 * 0x30000 are the packed major/minor forms of 2.0 and 3.0.
	 */
	static public boolean IS_SupportsEs2 = false;
	static public boolean IS_SupportsEs3 = false;
	/**
	 * Понимаем, насколько адекватные размеры телефона/планшета в дюймах.
	 */
	static public boolean IS_IPHONE = false;
	/**
	 * IS_IPHONE and IS_RETINA are only ever set to true here, by GameView.initView when the
	 * diagonal is under 6 inches; nothing in this class resets them.
	 */
	static public boolean IS_RETINA = false;
	/**
	 * Diagonal in inches, kept at 5.0 until updateScreenInches succeeds.
	 */
	static public float s_screenInches = 5.0f;
	/**
	 * Pixel size of the default display, filled by GameView.initView and left at 0x0 when the
	 * display query throws.
	 */
	static public Point s_screenSize = new Point();

	/**
	 * Computes the diagonal from pixel size and physical dpi. A non-positive width or height falls
	 * back to the real display metrics, and a dpi of 1 or less falls back to densityDpi (at least
	 * 1), so the division never hits zero. Example: 1080x2340 at 400 dpi gives 2.7 and 5.85
	 * inches, and sqrt(7.29 + 34.22) ≈ 6.44. On a null context or any exception, the previous
	 * value is returned unchanged.
	 */
	static public float updateScreenInches(Context context, int screenWidth, int screenHeight)
	{
		if (context == null)
		{
			return s_screenInches;
		}

		try
		{
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getRealMetrics(dm);

			float w = screenWidth > 0 ? screenWidth : dm.widthPixels;
			float h = screenHeight > 0 ? screenHeight : dm.heightPixels;

			float dx = dm.xdpi > 1 ? dm.xdpi : Math.max(dm.densityDpi, 1);
			float dy = dm.ydpi > 1 ? dm.ydpi : Math.max(dm.densityDpi, 1);

			float xins = w / dx;
			float yins = h / dy;

			s_screenInches = (float) Math.sqrt(xins * xins + yins * yins);
			LogH.d("Screen inches (updated): " + s_screenInches + " for " + (int) w + "x" + (int) h);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return s_screenInches;
	}

	static public String g_extension = "";

	/**
	 * SurfaceView that owns per-view input state: the gamepad virtual cursor, the stick axes with
	 * their frame loop, and the PC-mode layout swap. Input is forwarded to the GameSurfaceView
	 * linked by initView.
	 */
	public static class GameView extends SurfaceView
	{
		private GameSurfaceView gameSurfaceView;

		// Виртуальный курсор для геймпада. Координаты в пикселях вьюхи.

		private float virtualCursorX = 0f;
		/**
		 * Cursor position in this view's pixels. moveVirtualCursor clamps it to [0, width] x [0,
		 * height], and initVirtualCursor centres it.
		 */
		private float virtualCursorY = 0f;

		/**
		 * Latest deadzoned stick values, stored by updateStickAxes and read each frame by
		 * stickFrameCallback; any non-zero value keeps that loop alive.
		 */
		private float cursorAxisX = 0f;
		private float cursorAxisY = 0f;
		private float scrollAxisY = 0f;

		/**
		 * True while stickFrameCallback is posted, so updateStickAxes never starts a second loop.
		 * A lastStickFrameTimeNs of 0 marks the first frame of a run.
		 */
		private boolean stickLoopRunning = false;
		private long lastStickFrameTimeNs = 0;

		/**
		 * Records the active PC-mode layout: true after switching to MATCH_PARENT width, false
		 * after switching to MATCH_PARENT height.
		 */
		private boolean isSwapped = false;
		private ViewAspectRatioMeasurer varmHorizontal = new ViewAspectRatioMeasurer(1.5d);
		private ViewAspectRatioMeasurer varmVertical = new ViewAspectRatioMeasurer(2d / 3d);

		/**
		 * Must run before input reaches the view. Reads GL ES support, where instant apps are
		 * assumed to have ES2 and leave ES3 untouched. Reads the display size, with a
		 * DisplayMetrics fallback when getSize is missing, then derives the diagonal from that
		 * size.
		 */
		protected void initView(GameSurfaceView gameSurfaceView)
		{
			this.gameSurfaceView = gameSurfaceView;

			if (!TargetsManager.Get().IsInstantApp())
			{
				ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
				ConfigurationInfo info = am.getDeviceConfigurationInfo();
				IS_SupportsEs2 = info.reqGlEsVersion >= 0x20000;
				IS_SupportsEs3 = info.reqGlEsVersion >= 0x30000;
			}
			else
			{
				IS_SupportsEs2 = true;
			}

			try
			{
				WindowManager mngr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = mngr.getDefaultDisplay();

				try
				{
					display.getSize(s_screenSize);
				}
				catch (NoSuchMethodError e)
				{
					Resources res = getContext().getResources();
					DisplayMetrics metrics = res.getDisplayMetrics();

					s_screenSize.x = metrics.widthPixels;
					s_screenSize.y = metrics.heightPixels;
				}
			}
			catch (Exception ex)
			{
				// A zero size makes updateScreenInches fall back to the real display metrics.
				s_screenSize.x = s_screenSize.y = 0;
				ex.printStackTrace();
			}

			updateScreenInches(getContext(), s_screenSize.x, s_screenSize.y);

			LogH.d("Device width: " + s_screenSize.x + " height: " + s_screenSize.y);
			LogH.d("Screen inches: " + s_screenInches);

			if (s_screenInches < 6.0f)
			{
				IS_IPHONE = true;
				IS_RETINA = true;
			}
		}

		// Инициализация не в конструкторе, а через initView.
		public GameView(Context context)
		{
			super(context);
		}

		public GameView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		// Device size changed
		public void onDeviceSizeChanged()
		{
			// Only runs in PC mode. Native shift flags pick the layout: a vertical shift while
			// height-stretched switches to full width, and a horizontal shift while
			// width-stretched switches to full height. Both checks run in order, so with both
			// flags set and isSwapped starting false, the view ends at full height with isSwapped
			// false again. The relayout is posted with runOnUiThread so the layout calls run on
			// the UI thread.
			if (!HOFActivity.GetIsPC())
				return;

			LogH.i("onDeviceSizeChanged ", " v, h, isSwapped " + String.valueOf(JniInterface.GetShiftedVertically()) + "," + String.valueOf(JniInterface.GetShiftedHorizontally()) + ","
					+ String.valueOf(isSwapped));

			boolean forceRelayout = false;

			// сдвиг по вертикали - растягиваем по ширине
			if (JniInterface.GetShiftedVertically() && !isSwapped)
			{
				getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				isSwapped = true;
				forceRelayout = true;
				LogH.i("onDeviceSizeChanged ", "swap to width");
			}

			// сдвиг по горизонтали - растягиваем по высоте
			if (JniInterface.GetShiftedHorizontally() && isSwapped)
			{
				getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				isSwapped = false;
				forceRelayout = true;
				LogH.i("onDeviceSizeChanged ", "swap to height");
			}

			if (forceRelayout)
			{
				HOFActivity.GetHOFActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						LogH.i("onDeviceSizeChanged", "force relayout");
						GameSurfaceView.Instance().view.requestLayout();
						s_instance.view.invalidate();
						HOFActivity.GetMainLayout().requestLayout();
						HOFActivity.GetMainLayout().invalidate();
					}
				});
			}
		}

		/**
		 * Outside PC mode, and for landscape on Google Play PC, the default SurfaceView
		 * measurement is used. Otherwise the size comes from a ViewAspectRatioMeasurer with ratio
		 * 1.5 for landscape or 2/3 for portrait, chosen by the native orientation flag.
		 */
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			LogH.d();

			if (!HOFActivity.GetIsPC())
			{
				LogH.i("onMeasure ", " not pc like");
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			LogH.i("onMeasure ", " pc like mode");

			int w = 0;
			int h = 0;

			boolean isLandscape = JniCommon.nativeIsLandscapeOrientation();
			if (isLandscape && HOFActivity.GetIsGooglePlayPC())
			{
				// Google Play PC: landscape fills the whole window, no aspect ratio lock
				LogH.i("onMeasure ", " google play pc, landscape fills window");
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			if (isLandscape) // ПРОПОРЦИИ ТУТ
			{
				varmHorizontal.measure(widthMeasureSpec, heightMeasureSpec);
				w = varmHorizontal.getMeasuredWidth();
				h = varmHorizontal.getMeasuredHeight();
			}
			else
			{
				varmVertical.measure(widthMeasureSpec, heightMeasureSpec);
				w = varmVertical.getMeasuredWidth();
				h = varmVertical.getMeasuredHeight();
			}

			setMeasuredDimension(w, h);
		}

		/**
		 * Sony controllers on Amazon / Chrome OS have their face buttons swapped.
		 */
		private static final int SONY_VENDOR_ID = 0x54C;
		/**
		 * Raw scan code checked when a controller reports KEYCODE_UNKNOWN for its C button.
		 */
		private static final int LINUX_BTN_C_SCANCODE = 0x132;

		/**
		 * Cached result of isChromeOS, null until the first lookup that reaches the package
		 * manager.
		 */
		private static Boolean s_isChromeOS;

		// Virtual cursor step per DPAD press
		private static final float DPAD_STEP = 24f;

		/**
		 * Consumes both DOWN and UP for every key that resolveKeyName maps; unmapped keys and Back
		 * keep default handling. Click and plain key names fire only on the first DOWN (repeat
		 * count 0). Cursor keys move again on each auto-repeat, so holding DPAD left keeps
		 * stepping 24 px.
		 */
		public boolean dispatchKeyEvent(KeyEvent event)
		{
			// Back goes through the default handling.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				return super.dispatchKeyEvent(event);
			}

			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				String name = resolveKeyName(event);
				if (name != null)
				{
					if (name.equals("__CLICK__"))
					{
						if (event.getRepeatCount() == 0)
							gameSurfaceView.simulatePressAtCursor();
					}
					else if (name.startsWith("__CURSOR_"))
					{
						float dx = 0f;
						float dy = 0f;
						switch (name)
						{
						case "__CURSOR_LEFT__":
							dx = -DPAD_STEP;
							break;
						case "__CURSOR_RIGHT__":
							dx = DPAD_STEP;
							break;
						case "__CURSOR_UP__":
							dy = -DPAD_STEP;
							break;
						case "__CURSOR_DOWN__":
							dy = DPAD_STEP;
							break;
						}

						moveVirtualCursor(dx, dy);
					}
					else
					{
						if (event.getRepeatCount() == 0)
							gameSurfaceView.sendHardwareKeyboardCode(name);
					}

					// Consume handled keys.
					return true;
				}
			}
			else if (event.getAction() == KeyEvent.ACTION_UP)
			{
				// Consume the matching key up; release the simulated click.
				String name = resolveKeyName(event);
				if (name != null)
				{
					// The click is released on UP to pair with the press sent on DOWN; other
					// mapped UP events are only swallowed.
					if (name.equals("__CLICK__"))
						gameSurfaceView.simulateReleaseAtCursor();
					return true;
				}
			}

			return super.dispatchKeyEvent(event);
		}

		/**
		 * Get the character of the key event.
		 * Returns an empty string for modifiers, compose states and other non-printable keys.
		 */
		private static String keyCharOf(KeyEvent event)
		{
			// Uses the current meta state, so Shift yields the shifted character. Dead keys carry
			// the COMBINING_ACCENT bit and are rejected along with control characters, giving an
			// empty string.
			int uc = event.getUnicodeChar(event.getMetaState());
			if (uc == 0)
				return "";
			if ((uc & KeyCharacterMap.COMBINING_ACCENT) != 0)
				return "";
			if (Character.isISOControl(uc)) // TAB, CR, LF, ESC, DEL
				return "";
			return String.valueOf((char) uc);
		}

		/**
		 * Resolves key event to a string to be sent to the native layer or in special
		 * cases to a special string handled in dispatchKeyEvent, or null.
		 */
		private static String resolveKeyName(KeyEvent event)
		{
			// leave Ctrl/Meta shortcuts alone
			if (event.isCtrlPressed() || event.isMetaPressed())
				return null;

			// Both lookups run before the choice is made. Example: 'a' has no mapping, so it is
			// returned as "a" only on Google Play PC; elsewhere the result is null and the key is
			// left to default handling.
			String code = mapHardwareKeyCode(event);
			String ch = keyCharOf(event);

			// Keys without a printable character (or space) go by their mapped name.
			if (ch.isEmpty() || " ".equals(ch))
				return code;

			// text characters
			return (code != null || HOFActivity.GetIsGooglePlayPC())
					? ch
					: null;
		}

		/**
		 * Maps a low level hardware key code to a DOM form string. Return null if no such mapping exists.
		 */
		private static String mapHardwareKeyCode(KeyEvent event)
		{
			// Swapped face buttons: BUTTON_C (or the raw BTN_C scan code) acts as Escape.
			if (hasSwappedFaceButtons(event.getDevice())
					&& (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_C
					|| (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN && event.getScanCode() == LINUX_BTN_C_SCANCODE)))
				return "Escape";

			// With swapped face buttons, A and DPAD_CENTER map to nothing, B becomes the click,
			// and C and X become Escape. Otherwise A and DPAD_CENTER click and B is Escape. Names
			// other than the __CURSOR_ and __CLICK__ markers are forwarded to native code as key
			// names.
			switch (event.getKeyCode())
			{
				case KeyEvent.KEYCODE_BUTTON_SELECT:
				case KeyEvent.KEYCODE_ESCAPE:
					return "Escape";
				case KeyEvent.KEYCODE_TAB:
					return "Tab";
				case KeyEvent.KEYCODE_DEL:
					return "Backspace";
				case KeyEvent.KEYCODE_FORWARD_DEL:
					return "Delete";
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
					return "Enter";
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_BUTTON_START:
					return "Space";
				// Virtual keys for virtual cursor
				case KeyEvent.KEYCODE_DPAD_UP:
					return "__CURSOR_UP__";
				case KeyEvent.KEYCODE_DPAD_DOWN:
					return "__CURSOR_DOWN__";
				case KeyEvent.KEYCODE_DPAD_LEFT:
					return "__CURSOR_LEFT__";
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					return "__CURSOR_RIGHT__";
				case KeyEvent.KEYCODE_DPAD_CENTER:
					return hasSwappedFaceButtons(event.getDevice()) ? null : "__CLICK__";
				case KeyEvent.KEYCODE_BUTTON_A:
					return hasSwappedFaceButtons(event.getDevice()) ? null : "__CLICK__";
				case KeyEvent.KEYCODE_BUTTON_B:
					return hasSwappedFaceButtons(event.getDevice()) ? "__CLICK__" : "Escape";
				case KeyEvent.KEYCODE_BUTTON_C:
					return hasSwappedFaceButtons(event.getDevice()) ? "Escape" : null;
				case KeyEvent.KEYCODE_BUTTON_X:
					return hasSwappedFaceButtons(event.getDevice()) ? "Escape" : null;
			}
			return null;
		}

		/**
		 * True only for a device whose vendor id equals SONY_VENDOR_ID, on a target where
		 * IsAmazon() or isChromeOS() holds. A null device is never treated as swapped.
		 */
		private static boolean hasSwappedFaceButtons(InputDevice device)
		{
			return device != null && device.getVendorId() == SONY_VENDOR_ID
					&& (TargetsManager.Get().IsAmazon() || isChromeOS());
		}

		private static boolean isChromeOS()
		{
			// A null activity returns false without caching, so a later call retries. An exception
			// caches false.
			if (s_isChromeOS != null)
				return s_isChromeOS;
			try
			{
				HOFActivity activity = HOFActivity.GetHOFActivity();
				if (activity == null)
					return false;

				return (s_isChromeOS = activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management"));
			}
			catch (Exception e)
			{
				LogH.w("isChromeOS", e.toString());
			}

			return (s_isChromeOS = false);
		}

		@Override
		public boolean onHoverEvent(MotionEvent event)
		{
			// Only mouse hovers are forwarded, in view pixels. HOVER_EXIT sends (-1, -1), the same
			// position moveVirtualCursor uses to park the native pointer.
			if (gameSurfaceView != null && isFromMouse(event))
			{
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_HOVER_MOVE
						|| action == MotionEvent.ACTION_HOVER_ENTER)
				{
					gameSurfaceView.sendNativeMouseMove((int) event.getX(), (int) event.getY());
					return true;
				}
				if (action == MotionEvent.ACTION_HOVER_EXIT)
				{
					gameSurfaceView.sendNativeMouseMove(-1, -1);
					return true;
				}
			}
			return super.onHoverEvent(event);
		}

		// Mouse wheel notch in native delta units
		private static final float WHEEL_NOTCH_DELTA = 100f;

		private static boolean isFromMouse(MotionEvent event)
		{
			// Requires every SOURCE_MOUSE bit, not just an overlap.
			return (event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;
		}

		@Override
		public boolean onGenericMotionEvent(MotionEvent event)
		{
			if (event.getActionMasked() == MotionEvent.ACTION_SCROLL
					&& isFromMouse(event) && gameSurfaceView != null)
			{
				// The vertical wheel wins, and the horizontal value is used only when vertical is
				// zero. One notch with v = -1 becomes delta +100. The WebView under the virtual
				// cursor gets it first, and the native wheel only when there is none. A zero on
				// both axes falls through to joystick handling.
				float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
				if (v == 0)
					v = event.getAxisValue(MotionEvent.AXIS_HSCROLL);

				if (v != 0)
				{
					float delta = -v * WHEEL_NOTCH_DELTA;
					if (!gameSurfaceView.tryScrollWebViewAtCursor(delta))
						gameSurfaceView.sendNativeMouseWheel(delta);
					return true;
				}
			}

			if (handleJoystickMotion(event))
				return true;
			
			return super.onGenericMotionEvent(event);
		}

		private static final float STICK_DEADZONE = 0.15f;
		private static final float CURSOR_SPEED = 8f;

		private static final float STICK_SCROLL_SPEED = 2600f;

		public boolean handleJoystickMotion(MotionEvent event)
		{
			int src = event.getSource();
			// Accepts joystick or gamepad sources and only MOVE actions; anything else goes on to
			// default handling.
			boolean isMotion = (src & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
					|| (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
					|| (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
			if (!isMotion || event.getActionMasked() != MotionEvent.ACTION_MOVE)
				return false;

			// Ignore devices that are not real gamepads
			InputDevice device = event.getDevice();
			if (!GameSurfaceView.isRealGamepad(device))
				return false;

			// Stick axes are deadzoned but hat axes are added unchanged, so a hat press adds -1, 0
			// or 1 on top of the stick. Scrolling reads the right stick: RZ first, RY when RZ is
			// inside the deadzone.
			float ax = applyDeadzone(event.getAxisValue(MotionEvent.AXIS_X))
					+ event.getAxisValue(MotionEvent.AXIS_HAT_X);
			float ay = applyDeadzone(event.getAxisValue(MotionEvent.AXIS_Y))
					+ event.getAxisValue(MotionEvent.AXIS_HAT_Y);
			float scrollY = pickStickAxis(event, MotionEvent.AXIS_RZ, MotionEvent.AXIS_RY);

			// Storing all-zero axes here is how the stick loop learns to stop on its next frame.
			updateStickAxes(ax, ay, scrollY);
			return true;
		}

		private static float applyDeadzone(float value)
		{
			// Magnitudes strictly below 0.15 become 0; exactly 0.15 passes unchanged.
			return Math.abs(value) < STICK_DEADZONE ? 0f : value;
		}

		/**
		 * Rescales the part beyond the deadzone to t in [0, 1] (0.85 is 1 - 0.15), then applies
		 * 0.4t + 0.6t³: gentle near centre, 1 at full tilt. Example: raw -0.575 gives t = 0.5 and
		 * shaped = 0.2 + 0.075 = 0.275, returned as -0.275.
		 */
		private static float shapeScrollAxis(float rawAxis)
		{
			float abs = Math.abs(rawAxis);
			if (abs < STICK_DEADZONE)
				return 0f;

			float t = (abs - STICK_DEADZONE) / 0.85f;
			if (t > 1f)
				t = 1f;

			float shaped = 0.4f * t + 0.6f * t * t * t;
			return rawAxis < 0f ? -shaped : shaped;
		}

		private static float pickStickAxis(MotionEvent event, int primaryAxis, int fallbackAxis)
		{
			float value = applyDeadzone(event.getAxisValue(primaryAxis));
			if (value != 0f)
				return value;
			return applyDeadzone(event.getAxisValue(fallbackAxis));
		}

		public float getVirtualCursorX()
		{
			return virtualCursorX;
		}

		public float getVirtualCursorY()
		{
			return virtualCursorY;
		}

		/**
		 * Runs once per display frame while any stick axis is non-zero. dt is the real frame gap
		 * clamped to [1 ms, 50 ms], with 1/60 s assumed on the first frame of a run. Only
		 * scrolling is scaled by dt. The cursor moves CURSOR_SPEED px per frame per unit of axis,
		 * so full tilt is 8 px per frame.
		 */
		private final Choreographer.FrameCallback stickFrameCallback = frameTimeNanos ->
		{
			float dt;
			if (lastStickFrameTimeNs != 0)
			{
				dt = (frameTimeNanos - lastStickFrameTimeNs) / 1_000_000_000f;
				if (dt < 0.001f)
					dt = 0.001f;
				if (dt > 0.05f)
					dt = 0.05f;
			}
			else
			{
				dt = 1f / 60f; // first frame
			}
			lastStickFrameTimeNs = frameTimeNanos;

			boolean keepRunning = false;

			if (cursorAxisX != 0f || cursorAxisY != 0f)
			{
				moveVirtualCursor(cursorAxisX * CURSOR_SPEED, cursorAxisY * CURSOR_SPEED);
				keepRunning = true;
			}

			if (scrollAxisY != 0f && gameSurfaceView != null)
			{
				// Example: a stick at -0.575 gives shaped -0.275. At dt 1/60, delta ≈ +11.9, so a
				// WebView under the cursor scrolls by -12 page pixels; without one, the native
				// wheel gets about -11.9 at the cursor.
				float shaped = shapeScrollAxis(scrollAxisY);
				if (shaped != 0f)
				{
					// Stick forward (negative axis) = scroll content down = native negative delta (matches wheel + keyboard).
					float delta = -shaped * STICK_SCROLL_SPEED * dt;
					// WebView under the cursor first, otherwise the native wheel at the cursor position.
					if (!gameSurfaceView.tryScrollWebViewAtCursor(delta))
					{
						gameSurfaceView.sendNativeMouseMove(Math.round(virtualCursorX), Math.round(virtualCursorY));
						gameSurfaceView.sendNativeMouseWheel(-delta);
					}
					keepRunning = true;
				}
			}

			// With nothing left to do, the loop clears its running flag and timestamp so
			// updateStickAxes can start a fresh run.
			if (keepRunning)
				Choreographer.getInstance().postFrameCallback(this.stickFrameCallback);
			else
			{
				stickLoopRunning = false;
				lastStickFrameTimeNs = 0;
			}
		};

		private void updateStickAxes(float ax, float ay, float scrollY)
		{
			cursorAxisX = ax;
			cursorAxisY = ay;
			scrollAxisY = scrollY;

			// Only an idle-to-active change posts the loop; while it runs, new values are picked
			// up on the next frame.
			boolean active = ax != 0f || ay != 0f || scrollY != 0f;
			if (active && !stickLoopRunning)
			{
				stickLoopRunning = true;
				lastStickFrameTimeNs = 0;
				Choreographer.getInstance().postFrameCallback(stickFrameCallback);
			}
		}

		/**
		 * Centres the cursor once the view has a size. Before layout, when width or height is 0,
		 * it re-posts itself until a size exists.
		 */
		public void initVirtualCursor()
		{
			int w = getWidth();
			int h = getHeight();
			if (w > 0 && h > 0)
			{
				virtualCursorX = w / 2f;
				virtualCursorY = h / 2f;

				if (gameSurfaceView != null)
					gameSurfaceView.refreshGamepadCursorVisibility();
			}
			else
			{
				post(this::initVirtualCursor);
			}
		}

		/**
		 * Clamps to the view; for example, x 10 with a left step of 24 becomes 0, not -14. It then
		 * draws the overlay and routes the hover either to the WebView under the cursor or to the
		 * native side at the rounded position.
		 */
		private void moveVirtualCursor(float dx, float dy)
		{
			virtualCursorX = Math.max(0, Math.min(virtualCursorX + dx, getWidth()));
			virtualCursorY = Math.max(0, Math.min(virtualCursorY + dy, getHeight()));

			if (gameSurfaceView != null)
			{
				gameSurfaceView.showCursorOverlay(virtualCursorX, virtualCursorY);

				if (gameSurfaceView.dispatchWebViewHoverAtCursor(virtualCursorX, virtualCursorY))
				{
					// Park native pointer so game hover does not fight WebView.
					gameSurfaceView.sendNativeMouseMove(-1, -1);
				}
				else
				{
					gameSurfaceView.sendNativeMouseMove(Math.round(virtualCursorX), Math.round(virtualCursorY));
				}
			}
		}

		@Override
		public WindowInsets onApplyWindowInsets(WindowInsets insets)
		{
			// DisplayCutout exists from API 28 (P); earlier versions send no notch offsets.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				DisplayCutout cutout = insets.getDisplayCutout();
				if (cutout != null)
				{
					int top = cutout.getSafeInsetTop();
					int right = cutout.getSafeInsetRight();
					int bottom = cutout.getSafeInsetBottom();
					int left = cutout.getSafeInsetLeft();
					int width = getWidth();
					int height = getHeight();

					// Near-square displays: widen the insets to cover the cutout rects.
					if (Device.IsNearSquareDisplay())
					{
						// Each rect widens the top or bottom inset by the half its centre lies in,
						// and the left or right inset the same way. Example: a rect from (0,0) to
						// (120,80) has centre (60,40), so top becomes at least 80 and left at
						// least 120.
						for (Rect r : cutout.getBoundingRects())
						{
							if (r.centerY() < height / 2)
								top = Math.max(top, r.bottom);
							else
								bottom = Math.max(bottom, height - r.top);
							if (r.centerX() < width / 2)
								left = Math.max(left, r.right);
							else
								right = Math.max(right, width - r.left);
						}
					}

					// Final insets go to native code in left, right, top, bottom order.
					JniCommon.setNotchOfsetts(left, right, top, bottom);
				}
				else if (Device.IsNearSquareDisplay())
				{
					// A near-square display without a cutout resets the offsets to zero; other
					// displays without one send nothing.
					JniCommon.setNotchOfsetts(0, 0, 0, 0);
				}
			}

			return super.onApplyWindowInsets(insets);
		}
	}

	/**
	 * Non-interactive view that draws the virtual cursor above the game surface. Every dispatch
	 * override returns false, so it never consumes touch, hover, generic motion or key events, and
	 * input still reaches the views beneath it.
	 */
	static final class VirtualCursorOverlay extends View
	{
		private float cursorX = -1;
		private float cursorY = -1;
		/**
		 * Drawing is skipped until setCursor is first called, and hide() turns it off again.
		 */
		private boolean shown = false;
		private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		VirtualCursorOverlay(Context context)
		{
			super(context);
			setWillNotDraw(false);
			setClickable(false);
			setFocusable(false);

			fillPaint.setColor(0xE0FFFFFF);
			fillPaint.setStyle(Paint.Style.FILL);
			ringPaint.setColor(0xFF222222);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(3f);
			crossPaint.setColor(0xFF222222);
			crossPaint.setStyle(Paint.Style.STROKE);
			crossPaint.setStrokeWidth(2.5f);
		}

		void setCursor(float x, float y)
		{
			cursorX = x;
			cursorY = y;
			shown = true;
			invalidate();
		}

		void hide()
		{
			// Skips the redraw when already hidden.
			if (!shown)
				return;
			shown = false;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			if (!shown)
				return;

			// Draws a filled 11 px circle with a dark ring, then a 36 px cross centred on the
			// cursor. Overlay pixels match the game view's because the overlay is aligned to its
			// edges.
			final float size = 18f;
			canvas.drawCircle(cursorX, cursorY, 11f, fillPaint);
			canvas.drawCircle(cursorX, cursorY, 11f, ringPaint);
			canvas.drawLine(cursorX - size, cursorY, cursorX + size, cursorY, crossPaint);
			canvas.drawLine(cursorX, cursorY - size, cursorX, cursorY + size, crossPaint);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event)
		{
			return false;
		}

		@Override
		public boolean dispatchHoverEvent(MotionEvent event)
		{
			return false;
		}

		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent event)
		{
			return false;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event)
		{
			return false;
		}
	}

	public final GameView view;

	private GameRenderer gameRenderer;

	/**
	 * Reused pointer buffers for onTouchEvent, sized 10 in the constructor.
	 */
	int x[];
	int y[];
	int id[];

	private final HOFActivity m_activity;

	/**
	 * Sets AtomicState.surfaceCreated, then forwards the initial frame size to the render handler.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		LogH.d("surfaceCreated holder=" + holder);

		Rect rect = holder.getSurfaceFrame();
		LogH.d("surface size " + rect.width() + "x" + rect.height());

		AtomicState.surfaceCreated.set(true);
		send(
				(handler) -> handler.sendSurfaceCreated(rect.width(), rect.height()));
	}

	/**
	 * Marks the surface ready and forwards the new size. Overlay attachment and cursor centring
	 * are posted so they run on the UI thread after this callback returns, and initVirtualCursor
	 * re-posts itself while the view has no size.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		LogH.d("surfaceChanged fmt=" + format + " size=" + width + "x" + height + " holder=" + holder);

		AtomicState.surfaceReady.set(true);
		send(
				(handler) -> handler.sendSurfaceChanged(width, height));

		if (view != null)
		{
			view.post(() -> {
				attachCursorOverlay();
				view.initVirtualCursor();
			});
		}
	}

	/**
	 * Tells the VOGL manager first, clears both surface flags, then queues the destroy message to
	 * the renderer.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		LogH.d("surfaceDestroyed holder=" + holder);
		HOFActivity.GetVOGLManager().onSurfaceDestroyedVOGL();
		AtomicState.surfaceCreated.set(false);
		AtomicState.surfaceReady.set(false);
		send(GameRenderer.RenderHandler::sendSurfaceDestroyed);
	}

	/**
	 * Order matters. s_instance is set first so static callers can reach this object during setup,
	 * and initView runs before the surface callback is added. Work that needs a parent and a size
	 * (overlay, cursor, device listener) is posted. The renderer is started, and the constructor
	 * blocks in waitUntilReady before allocating the touch buffers.
	 */
	public GameSurfaceView(HOFActivity activity, GameView gameView)
	{
		s_instance = this;
		this.m_activity = activity;
		view = gameView;
		gameView.initView(this);
		gameView.setFocusable(true);
		gameView.setFocusableInTouchMode(true);
		gameView.requestFocus();
		gameView.getHolder().addCallback(this);
		// Touches are routed into onTouchEvent, which always consumes them.
		gameView.setOnTouchListener((v, e) -> onTouchEvent(e));
		gameView.post(() -> {
			attachCursorOverlay();
			view.initVirtualCursor();
			registerGamepadCursorListener();
			refreshGamepadCursorVisibility();
			view.requestFocus();
		});

		AnanasApplication.setGLSurfaceView(this);

		gameRenderer = new GameRenderer(
				gameView.getHolder(),
				activity,
				this);
		gameRenderer.start();
		LogH.d("waitUntilReady start");
		gameRenderer.waitUntilReady();
		LogH.d("waitUntilReady end");

		x = new int[10];
		y = new int[10];
		id = new int[10];
	}

	public void doResume()
	{
		// The pause flag in AtomicState is updated before the message is queued.
		AtomicState.paused.set(false);
		send(
				GameRenderer.RenderHandler::sendDoResume
		);
	}

	public void doPause()
	{
		AtomicState.paused.set(true);
		send(
				GameRenderer.RenderHandler::sendDoPause
		);
	}

	public void pressBack()
	{
		send(
				GameRenderer.RenderHandler::pressBack
		);
	}

	public void pressMenu()
	{
		send(
				GameRenderer.RenderHandler::pressMenu
		);
	}

	/**
	 * Coordinates are view pixels; callers pass (-1, -1) to move the native pointer off the
	 * surface.
	 */
	public void sendNativeMouseMove(int x, int y)
	{
		send((handler) -> handler.sendNativeMouseMove(x, y));
	}

	public void sendNativeMouseWheel(float deltaY)
	{
		send((handler) -> handler.sendNativeMouseWheel(deltaY));
	}

	public void sendHardwareKeyboardCode(String keyCode)
	{
		send((handler) -> handler.sendHardwareKeyboardCode(keyCode));
	}

	public void Start()
	{
		send(
				GameRenderer.RenderHandler::start
		);
	}

	public void Stop()
	{
		send(
				GameRenderer.RenderHandler::stop
		);
	}

	private boolean isShuttingDown = false;

	public void doShutdown()
	{
		// The shutdown message is sent before isShuttingDown is set, because send() drops every
		// command once the flag is true.
		send(
				GameRenderer.RenderHandler::sendShutdown
		);
		isShuttingDown = true;
	}

	/**
	 * Converts a MotionEvent to native touch form: action 0 is down, 1 move, 2 up, 3 cancel or
	 * outside. Pointer ids are shifted by one, so Android id 0 becomes 1. For POINTER_UP, lifting
	 * the second of two fingers sends count 1 with that finger's position.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		int count = event.getPointerCount();

		// More than 10 pointers are truncated to the buffer length.
		if (count > x.length)
		{
			count = x.length;
		}

		for (int i = 0; i < count; i++)
		{
			x[i] = (int) event.getX(i);
			y[i] = (int) event.getY(i);
			id[i] = event.getPointerId(i) + 1;
		}

		int action = 0;
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			action = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Only the lifted pointer is reported
			int pointerIndex = event.getActionIndex();
			x[0] = (int) event.getX(pointerIndex);
			y[0] = (int) event.getY(pointerIndex);
			id[0] = event.getPointerId(pointerIndex) + 1;
			action = 2;
			count = 1;
			break;
		case MotionEvent.ACTION_UP:
			action = 2;
			break;
		case MotionEvent.ACTION_MOVE:
			view.invalidate();
			action = 1;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			action = 3;
			break;
		}

		int finalAction = action;
		int finalCount = count;
		// Arrays.copyOf gives the command its own arrays, since x, y and id are overwritten by the
		// next event.
		send(
				(handler) -> handler.sendNativeTouch(finalAction, finalCount, Arrays.copyOf(id, finalCount), Arrays.copyOf(x, finalCount), Arrays.copyOf(y, finalCount)));

		return true;
	}

	/**
	 * Runs the runnable on the render handler's thread via post. It is dropped silently when
	 * send() has no handler or shutdown has started.
	 */
	public void queueEvent(Runnable runnable)
	{
		send(
				(handler) ->
				{
					handler.post(runnable);
				});
	}

	/**
	 * Hands a completed purchase to native code on the render thread; the view check runs there,
	 * when the runnable executes.
	 */
	public void afterBuyCoins(
			final String originalJSON,
			final String signature,
			final boolean needRecalcCoins,
			final String sku,
			final String offer_id,
			final boolean isSubscription)
	{
		queueEvent(new Runnable()
		{
			public void run()
			{
				if (view != null)
					JniPurchases.nativeBuyCoins(originalJSON, signature, needRecalcCoins, sku, offer_id, isSubscription);
			}
		});
	}

	/**
	 * Same path as afterBuyCoins, but through nativeBuyCoinsAmazon with its user id, item type and
	 * token.
	 */
	public void afterBuyCoinsAmazon(String amazonUserId, String itemType, String sku,
									final String token, final boolean needRecalcCoins, String offer_id)
	{
		queueEvent(new Runnable()
		{
			public void run()
			{
				if (view != null)
					JniPurchases.nativeBuyCoinsAmazon(amazonUserId, itemType, sku, token, needRecalcCoins, offer_id);
			}
		});
	}

	/**
	 * Central gate for renderer commands. Runs the command synchronously on the calling thread
	 * with the renderer's handler. Drops it when the renderer is absent, its handler is not yet
	 * available, or doShutdown has run.
	 */
	public void send(Consumer<GameRenderer.RenderHandler> command)
	{
		if (gameRenderer != null && !isShuttingDown)
		{
			GameRenderer.RenderHandler handler = gameRenderer.getHandler();
			if (handler != null)
				command.accept(handler);
		}
	}

	private AlertDialog dialog;

	private InputManager inputManager;
	private InputManager.InputDeviceListener gamepadDeviceListener;
	private VirtualCursorOverlay cursorOverlay;
	private boolean gamepadWasConnected = false;
	private boolean softKeyboardVisible = false;

	/**
	 * True between a gamepad press and its release or cancel; blocks a second press while one is
	 * held.
	 */
	private boolean gamepadPointerDown = false;

	private boolean gamepadPressOnWebView = false;

	/**
	 * Press point in view pixels, reused for the native hold MOVE events and the release.
	 */
	private float gamepadPressX = 0f;
	private float gamepadPressY = 0f;
	/**
	 * Press point in the pressed WebView's own coordinates, captured at press time and reused for
	 * its UP or CANCEL even if the cursor has moved since.
	 */
	private float gamepadPressLocalX = 0f;
	private float gamepadPressLocalY = 0f;
	private WebViewOGL gamepadPressWebView = null;

	private final Choreographer.FrameCallback gamepadHoldCallback = new Choreographer.FrameCallback()
	{
		// Keeps sending MOVE at the press point while the gamepad button is held.
		@Override
		public void doFrame(long frameTimeNanos)
		{
			// Stops without re-posting once the press ends, when the press went to a WebView, or
			// without a view.
			if (!gamepadPointerDown || gamepadPressOnWebView || view == null)
				return;

			// Uses the press point rather than the current cursor, so moving the stick during a
			// hold does not drag the native touch.
			long now = SystemClock.uptimeMillis();
			MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE,
					gamepadPressX, gamepadPressY, 0);
			onTouchEvent(move);
			move.recycle();

			Choreographer.getInstance().postFrameCallback(this);
		}
	};

	/**
	 * Press then release in one call. For the native path, the hold callback posted by the press
	 * is removed by the release before it can run.
	 */
	public void simulateClickAtCursor()
	{
		simulatePressAtCursor();
		simulateReleaseAtCursor();
	}

	/**
	 * Chooses the target once, at press time: the topmost WebView under the cursor, or the game
	 * surface. The WebView gets a DOWN in its local coordinates, run inline on the main thread or
	 * posted to it otherwise. The surface gets a DOWN through onTouchEvent plus the per-frame hold
	 * callback.
	 */
	public void simulatePressAtCursor()
	{
		if (view == null || gamepadPointerDown)
			return;

		float cursorX = view.getVirtualCursorX();
		float cursorY = view.getVirtualCursorY();
		gamepadPressX = cursorX;
		gamepadPressY = cursorY;
		gamepadPointerDown = true;

		WebViewOGL webView = findWebViewAtCursor(cursorX, cursorY);
		if (webView != null)
		{
			gamepadPressOnWebView = true;
			gamepadPressWebView = webView;
			// Simulate DOWN press at cursor position
			int[] surfaceLocation = new int[2];
			view.getLocationOnScreen(surfaceLocation);
			// The cursor is surface-relative, so it is lifted to screen space by the surface's
			// on-screen origin, then made WebView-local. Example: surface at (0,100), cursor
			// (50,60), WebView at (20,120) gives local (30,40).
			float[] local = toWebViewLocal(webView, surfaceLocation[0] + cursorX, surfaceLocation[1] + cursorY);
			gamepadPressLocalX = local[0];
			gamepadPressLocalY = local[1];
			Runnable down = () ->
			{
				long now = SystemClock.uptimeMillis();
				MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
						gamepadPressLocalX, gamepadPressLocalY, 0);
				webView.dispatchTouchEvent(event);
				event.recycle();
			};
			if (Looper.myLooper() == Looper.getMainLooper())
				down.run();
			else
				webView.post(down);
		}
		else
		{
			gamepadPressOnWebView = false;
			gamepadPressWebView = null;

			// Regular click or drag outside any WebView is sent to the SurfaceView
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cursorX, cursorY, 0);
			onTouchEvent(event);
			event.recycle();

			// Keep the press alive with MOVE events until release.
			Choreographer.getInstance().postFrameCallback(gamepadHoldCallback);
		}
	}

	public void simulateReleaseAtCursor()
	{
		if (view == null || !gamepadPointerDown)
			return;

		// Clearing the flag and removing the hold callback first means no hold MOVE follows the
		// UP.
		gamepadPointerDown = false;
		Choreographer.getInstance().removeFrameCallback(gamepadHoldCallback);

		if (gamepadPressOnWebView && gamepadPressWebView != null)
		{
			// Simulate release at lastly tracked WebView coordinates
			WebViewOGL webView = gamepadPressWebView;
			float localX = gamepadPressLocalX;
			float localY = gamepadPressLocalY;
			gamepadPressWebView = null;
			gamepadPressOnWebView = false;

			Runnable up = () ->
			{
				long now = SystemClock.uptimeMillis();
				MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
						localX, localY, 0);
				webView.dispatchTouchEvent(event);
				event.recycle();
			};
			if (Looper.myLooper() == Looper.getMainLooper())
				up.run();
			else
				webView.post(up);
		}
		else
		{
			// The native UP uses the press point, matching the DOWN and the hold MOVE events.
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
					gamepadPressX, gamepadPressY, 0);
			onTouchEvent(event);
			event.recycle();
		}
	}

	/**
	 * Cancel an in-flight gamepad press without firing a click.
	 * Silent no-op when no press is in progress, so it is safe to call
	 * unconditionally.
	 */
	public void cancelGamepadPointer()
	{
		// Sends CANCEL instead of UP so the target does not see a completed click. The WebView
		// CANCEL is always posted to its thread, even when called from the main thread.
		if (!gamepadPointerDown)
			return;
		gamepadPointerDown = false;
		Choreographer.getInstance().removeFrameCallback(gamepadHoldCallback);
		WebViewOGL webView = gamepadPressWebView;
		if (gamepadPressOnWebView && webView != null)
		{
			float lx = gamepadPressLocalX;
			float ly = gamepadPressLocalY;
			webView.post(() ->
			{
				long now = SystemClock.uptimeMillis();
				MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL,
						lx, ly, 0);
				webView.dispatchTouchEvent(event);
				event.recycle();
			});
		}
		else if (view != null)
		{
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL,
					gamepadPressX, gamepadPressY, 0);
			onTouchEvent(event);
			event.recycle();
		}
		gamepadPressOnWebView = false;
		gamepadPressWebView = null;
	}

	private WebViewOGL findWebViewAtCursor(float cursorX, float cursorY)
	{
		// While the in-game keyboard is shown, no WebView is reported, so gamepad presses, hovers
		// and scrolls go to the game surface.
		if (WebViewOGL.IsInGameKeyboardShown())
			return null;

		VOGLManager vogl = HOFActivity.GetVOGLManager();
		if (vogl == null || view == null)
			return null;

		// VOGLManager searches by screen position, so the surface-relative cursor is offset by the
		// surface's on-screen origin.
		int[] surfaceLocation = new int[2];
		view.getLocationOnScreen(surfaceLocation);
		float screenX = surfaceLocation[0] + cursorX;
		float screenY = surfaceLocation[1] + cursorY;
		return vogl.findTopmostWebViewAtScreen(screenX, screenY);
	}

	private static float[] toWebViewLocal(WebViewOGL webView, float screenX, float screenY)
	{
		int[] loc = new int[2];
		webView.getLocationOnScreen(loc);
		return new float[] { screenX - loc[0], screenY - loc[1] };
	}

	/** Sends a mouse hover to the WebView under the cursor; false when there is none. */
	boolean dispatchWebViewHoverAtCursor(float cursorX, float cursorY)
	{
		// Sends a mouse-source HOVER_MOVE in WebView-local coordinates. Returning true tells
		// moveVirtualCursor to park the native pointer.
		WebViewOGL webView = findWebViewAtCursor(cursorX, cursorY);
		if (webView == null)
			return false;

		int[] surfaceLocation = new int[2];
		view.getLocationOnScreen(surfaceLocation);
		float[] local = toWebViewLocal(webView, surfaceLocation[0] + cursorX, surfaceLocation[1] + cursorY);

		Runnable hover = () ->
		{
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE,
					local[0], local[1], 0);
			event.setSource(InputDevice.SOURCE_MOUSE);
			webView.dispatchGenericMotionEvent(event);
			event.recycle();
		};

		if (Looper.myLooper() == Looper.getMainLooper())
			hover.run();
		else
			webView.post(hover);
		return true;
	}

	/**
	 * Returns true whenever a WebView is under the cursor, even if nothing is sent, so the caller
	 * skips the native wheel. Delta is rounded and negated into page pixels: delta 100 gives webPx
	 * -100. A delta below 0.5 in magnitude rounds to 0 and is consumed with nothing sent.
	 */
	boolean tryScrollWebViewAtCursor(float deltaY)
	{
		if (view == null || deltaY == 0f)
			return false;

		float cursorX = view.getVirtualCursorX();
		float cursorY = view.getVirtualCursorY();
		WebViewOGL webView = findWebViewAtCursor(cursorX, cursorY);
		if (webView == null)
			return false;

		int[] surfaceLocation = new int[2];
		view.getLocationOnScreen(surfaceLocation);
		float[] local = toWebViewLocal(webView, surfaceLocation[0] + cursorX, surfaceLocation[1] + cursorY);

		final int webPx = -Math.round(deltaY); // Page pixels, opposite sign of the delta
		if (webPx == 0)
			return true; // Small adjustment, consume delta silently

		final float localX = local[0];
		final float localY = local[1];

		Runnable scroll = () ->
		{
			// Primary: JS scroll on page element under cursor. The script is a function so that
			// its return ends the search.
			String js = "(function(){var dy=" + webPx + ";"
					+ "var x=" + (int) localX + ",y=" + (int) localY + ";"
					+ "var el=document.elementFromPoint(x,y);"
					+ "while(el){if(el.scrollHeight>el.clientHeight+1){el.scrollTop+=dy;return;}el=el.parentElement;}"
					+ "window.scrollBy(0,dy);})();";
			// The script stops at the first ancestor whose scrollHeight exceeds clientHeight by
			// more than 1 px; with none, the window scrolls.
			webView.PerformJSCode(js);

			// Secondary: one mouse wheel event.
			long now = SystemClock.uptimeMillis();
			MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties() };
			pp[0].id = 0;
			pp[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
			MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords() };
			pc[0].x = localX;
			pc[0].y = localY;
			// The wheel carries -webPx/32, so webPx -100 becomes +3.125 on AXIS_VSCROLL.
			pc[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -webPx / 32f);
			MotionEvent wheel = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, pp, pc,
					0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
			webView.dispatchGenericMotionEvent(wheel);
			wheel.recycle();
		};

		if (Looper.myLooper() == Looper.getMainLooper())
			scroll.run();
		else
			webView.post(scroll);
		return true;
	}

	/** Attach the virtual cursor overlay to the parent of the GL surface (no-op once attached). */
	private void attachCursorOverlay()
	{
		// Called from the constructor's post and from each surfaceChanged. The null check keeps a
		// single overlay, and without a parent the call returns so a later call can attach it.
		if (cursorOverlay != null || view == null)
			return;
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent == null)
			return;
		cursorOverlay = new VirtualCursorOverlay(m_activity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Aligning all four edges to the game view gives the overlay the same bounds, so cursor
		// coordinates in view pixels draw in place. It starts hidden until showCursorOverlay
		// reveals it.
		lp.addRule(RelativeLayout.ALIGN_LEFT, view.getId());
		lp.addRule(RelativeLayout.ALIGN_TOP, view.getId());
		lp.addRule(RelativeLayout.ALIGN_RIGHT, view.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, view.getId());
		parent.addView(cursorOverlay, lp);
		cursorOverlay.hide();
	}

	/**
	 * @return true when a real stick, DPAD or button-pad controller is connected.
	 */
	public static boolean isStickOrDpadGamepadConnected()
	{
		// Scans every current input device and stops at the first one isRealGamepad accepts.
		for (int id : InputDevice.getDeviceIds())
		{
			InputDevice dev = InputDevice.getDevice(id);
			if (isRealGamepad(dev))
				return true;
		}
		return false;
	}

	/**
	 * Filters out devices that have neither joystick axes nor gamepad face buttons.
	 */
	private static boolean isRealGamepad(InputDevice dev)
	{
		// Virtual devices are rejected. A joystick source counts if it has both stick axes or both
		// hat axes. A gamepad source counts if it reports at least one of the A, B, X or Y
		// buttons, so a joystick source without those axes can still pass through its buttons.
		if (dev == null || dev.isVirtual())
			return false;

		int sources = dev.getSources();
		boolean hasJoystick = (sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
				|| (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
		boolean hasGamepadSource = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;

		if (!hasJoystick && !hasGamepadSource)
			return false;

		// A joystick needs a stick or a hat.
		if (hasJoystick)
		{
			if (hasJoystickAxis(dev, MotionEvent.AXIS_X) && hasJoystickAxis(dev, MotionEvent.AXIS_Y))
				return true;
			if (hasJoystickAxis(dev, MotionEvent.AXIS_HAT_X) && hasJoystickAxis(dev, MotionEvent.AXIS_HAT_Y))
				return true;
		}

		if (hasGamepadSource)
		{
			// Real controllers expose classic gamepad buttons
			boolean[] has = dev.hasKeys(
					KeyEvent.KEYCODE_BUTTON_A,
					KeyEvent.KEYCODE_BUTTON_B,
					KeyEvent.KEYCODE_BUTTON_X,
					KeyEvent.KEYCODE_BUTTON_Y);
			for (boolean b : has)
				if (b)
					return true;
		}

		return false;
	}

	private static boolean hasJoystickAxis(InputDevice dev, int axis)
	{
		// Only ranges from a joystick-class source count, so other sources reporting the same axis
		// id are ignored.
		for (InputDevice.MotionRange range : dev.getMotionRanges())
			if (range.getAxis() == axis && (range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
				return true;
		return false;
	}

	/**
	 * Called at startup, after centring, and on every device add, remove or change. It shows the
	 * cursor at its current position while a qualifying gamepad exists, and hides it otherwise.
	 */
	void refreshGamepadCursorVisibility()
	{
		if (view == null)
			return;
		// Keep the virtual cursor available while a stick/DPAD gamepad is
		// connected.
		if (isStickOrDpadGamepadConnected())
			showCursorOverlay(view.getVirtualCursorX(), view.getVirtualCursorY());
		else
		{
			hideCursorOverlay();
		}
	}

	void showCursorOverlay(float x, float y)
	{
		if (cursorOverlay != null)
			cursorOverlay.setCursor(x, y);
	}

	void hideCursorOverlay()
	{
		if (cursorOverlay != null)
			cursorOverlay.hide();
	}

	/**
	 * Registers at most once. Callbacks run on the main looper, where the overlay and views are
	 * touched. A removed device first cancels any held press so it cannot stay down.
	 */
	private void registerGamepadCursorListener()
	{
		if (inputManager == null)
			inputManager = (InputManager) m_activity.getSystemService(Context.INPUT_SERVICE);
		if (inputManager == null || gamepadDeviceListener != null)
			return;

		gamepadDeviceListener = new InputManager.InputDeviceListener()
		{
			@Override
			public void onInputDeviceAdded(int deviceId)
			{
				refreshGamepadCursorVisibility();
			}

			@Override
			public void onInputDeviceRemoved(int deviceId)
			{
				cancelGamepadPointer(); // Cancel in-flight gamepad press if the device was removed
				refreshGamepadCursorVisibility();
			}

			@Override
			public void onInputDeviceChanged(int deviceId)
			{
				refreshGamepadCursorVisibility();
			}
		};
		inputManager.registerInputDeviceListener(gamepadDeviceListener,
				new Handler(Looper.getMainLooper()));
	}

	/**
	 * Keeps the overlay's visibility in step with the game view's.
	 */
	public void setVisibility(int visibility)
	{
		if (view != null)
			view.setVisibility(visibility);
		if (cursorOverlay != null)
			cursorOverlay.setVisibility(visibility);
	}

	public void onOrientationChange(boolean isPortrait)
	{
		// Relayout runs on the UI thread. Near-square displays also re-request insets, so
		// onApplyWindowInsets recomputes the notch offsets for the new orientation.
		HOFActivity.GetHOFActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				LogH.i("onOrientationChange", "force relayout");
				view.requestLayout();
				view.invalidate();
				if (Device.IsNearSquareDisplay())
					view.requestApplyInsets();
				HOFActivity.GetMainLayout().requestLayout();
				HOFActivity.GetMainLayout().invalidate();
			}
		});
	}

	/**
	 * Replaces any open dialog. Yes only sets HOFActivity.DestrApp, No dismisses, and back or an
	 * outside tap cancels it.
	 */
	private void OpenExitDialog()
	{
		if (dialog != null)
			dialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(HOFActivity.GetHOFActivity());
		builder.setMessage("Are you sure you want to exit?").setCancelable(true).setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		}).setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				HOFActivity.DestrApp = true;
			}
		});

		dialog = builder.create();
		dialog.show();
	}
}
