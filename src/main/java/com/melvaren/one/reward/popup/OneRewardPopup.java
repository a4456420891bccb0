/*
 * Shows a web page as a popup in a full-screen, dimmed Activity and reports its events back to the
 * caller as strings. The static open method stores a callback and starts the Activity with the
 * config as extras. onCreate rebuilds the config, copies that callback, starts a 30-second
 * timeout, sizes a centered inner layout, and loads the widget URL into a hidden WebView behind a
 * spinner. setWebViewAsVisible later shows the page and removes the spinner. The static instance
 * lets close() finish the live popup, and every destroy reports a close event.
 */
package com.melvaren.one.reward.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import androidx.core.view.WindowCompat;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class OneRewardPopup extends Activity{

    /**
     * Action of the broadcast sent by onDataFromPopup when the popup has no callback; the event
     * string is in the "data" extra.
     */
    public final static String DATA_ACTION = "com.melvaren.one.reward.popup.OneRewardPopup#dataAction";

    private final static String TAG = "OneServicePopup";

	private RelativeLayout relativeLayoutIn;
	private RelativeLayout _relativeLayout;
	private WebView _webView;
	private ProgressBar _spinner;
	private Timer _timer;
	/**
	 * Built in onCreate from the Intent extras or the saved state; isClosingAllowed and isCdnUrl
	 * read it without a null check.
	 */
	private PopupConfig config;
	/**
	 * Captured at creation from the static field, so a later open that replaces the static value
	 * does not redirect this popup's events.
	 */
	private StringCallback _callback;

	public static void open(Context context, PopupConfig config) {
		open(context, config, null);
	}

	/**
	 * Any popup that is already open is finished first. The static callback is replaced here even
	 * when the new one is null, and in that case the new popup's data goes out as a broadcast.
	 * Each popup keeps the callback it was opened with, so an old popup reports only to its own.
	 */
	public static void open(Context context, PopupConfig config, StringCallback onDataFromPopup) {
		Log.d(TAG, " open: " + config.getCdnUrl() +" "+ config.getAppKey() + " " + config.getUserId() + " "+ config.getSessionId() + " " + config.getCurrency() +" "+ config.getDeeplink()+" "+config.getLang());
		// don't open second popup - close older one
		close();
		// Set before startActivity because onCreate, which runs later, copies this static value.
		OneRewardPopup._onDataFromPopup = onDataFromPopup;
		Intent intent = new Intent(context, OneRewardPopup.class);
		intent.putExtras(config.toBundle());
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");

		// Disk reads on the main thread are allowed only around super.onCreate; the finally
		// restores the previous policy even if it throws.
		StrictMode.ThreadPolicy currentThreadPolicy = StrictMode.allowThreadDiskReads();
		try {
			super.onCreate(savedInstanceState);
		} finally {
			StrictMode.setThreadPolicy(currentThreadPolicy);
		}

		// The saved state is used only when there is no Intent; with neither, config stays null.
		if (this.getIntent() != null) {
			config = new PopupConfig(this.getIntent().getExtras());
		} else if(savedInstanceState != null){
			config = new PopupConfig(savedInstanceState);
		}

		_callback = _onDataFromPopup;

		// create timer and start
		_timer = new Timer();
		// Runs on the Timer's own thread after 30000 ms unless cancelTimer runs first; finish then
		// leads to onDestroy, so a timeout event is followed by a close event.
		_timer.schedule(new TimerTask() {
			public void run() {
				onDataFromPopup("OneRewardPopupEvent.timeout");
				finish();
			}
		}, 30000L);

		// static semi-transparent background color
		_relativeLayout = new RelativeLayout(this);
		// Alpha 0xC0 over black is 192/255, about 75% opacity.
		_relativeLayout.setBackgroundColor(0xC0000000);
		RelativeLayout.LayoutParams relLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		setContentView(_relativeLayout, relLayoutParam);

		// set system UI to full screen mode
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Window window = getWindow();

			WindowManager.LayoutParams layoutParams= window.getAttributes();

			// From Android R the window may extend into cutouts on every edge; on P only into
			// short-edge cutouts.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
			} else {
				layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			}

			window.setAttributes(layoutParams);
			WindowCompat.setDecorFitsSystemWindows(window, false);
		}

		// Real metrics include the system bar areas, matching a window laid out under the bars.
		DisplayMetrics displayMetrics = GetRealDisplayMetrics();
		int orientation = this.getResources().getConfiguration().orientation;
		// The orientation request is made only below Android O; from O on the current orientation
		// is used as is.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setOrientationFromConfig(config, orientation);
		}
		PopupSize popupSize = PopupSizeService.calculatePopupSize(config, displayMetrics, orientation);

		// create relativeLayoutIn for popup resize
		relativeLayoutIn = new RelativeLayout(this);
		// Width and height are rounded to whole pixels, and the inner layout is centered in the
		// dimmed background.
		RelativeLayout.LayoutParams relLayoutInParam = new RelativeLayout.LayoutParams(Math.round(popupSize.width), Math.round(popupSize.height));
		relLayoutInParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeLayoutIn.setLayoutParams(relLayoutInParam);
		_relativeLayout.addView(relativeLayoutIn);

		// create WebView
		currentThreadPolicy = StrictMode.allowThreadDiskReads();
		try {
			TableLayout.LayoutParams tableLayoutParam = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
			// Made with the application context and kept invisible, so only the spinner shows
			// until setWebViewAsVisible runs.
			_webView = new WebView(getApplicationContext());
			_webView.setVisibility(View.INVISIBLE);
			_webView.setLayoutParams(tableLayoutParam);
			relativeLayoutIn.addView(_webView);
			WebSettings webSettings = _webView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			// Disable zoom
			webSettings.setSupportZoom(false);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setSupportMultipleWindows(false);

			// Disable scrollbars
			_webView.setVerticalScrollBarEnabled(false);
			_webView.setHorizontalScrollBarEnabled(false);

			_webView.setBackgroundColor(Color.TRANSPARENT);

			_webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

			_webView.setWebViewClient(new JSCustomWebViewClient());

			JSInterface jsInterface = new JSInterface(this);
			// Exposes the interface to page scripts as APP, the name onPageFinished calls and
			// onDestroy removes.
			_webView.addJavascriptInterface(jsInterface, "APP");

			Log.d(TAG, " onCreate - pre webView.loadUrl: ");
			_webView.loadUrl(config.getWidgetUrl());
			SentryLogcatAdapter.e(TAG, "EEE: " + config.getWidgetUrl());
		} catch (Exception e) {
			Log.d(TAG, "Error webView: " + e.toString());
		} finally {
			StrictMode.setThreadPolicy(currentThreadPolicy);
		}

		// close by click out side
		_relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works only until setWebViewAsVisible removes this listener, and never with a
				// GDPR deeplink.
				if (isClosingAllowed()) {
					closePopup();
				}
			}
		});

		// add spinner
		_spinner = new ProgressBar(this);
		RelativeLayout.LayoutParams spinnerRelLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		spinnerRelLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		_spinner.setLayoutParams(spinnerRelLayoutParam);
		_relativeLayout.addView(_spinner);

		// Published last, so close() reaches only a popup whose onCreate has completed.
		instance = this;
	}

	private DisplayMetrics GetRealDisplayMetrics() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics realMetrics = new DisplayMetrics();
		display.getRealMetrics(realMetrics);
		return realMetrics;
	}

	/**
	 * "portrait" follows the sensor within portrait; "landscape" locks the current rotation if
	 * already landscape, or else follows the sensor within landscape; any other value, null
	 * included, allows full sensor rotation.
	 */
	private void setOrientationFromConfig(PopupConfig config, int orientation) {
		String popupOrientation = config.getPopupOrientation();
		if("portrait".equals(popupOrientation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if("landscape".equals(popupOrientation)) {
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * A GDPR deeplink disables both the outside tap and the back button.
	 */
	private boolean isClosingAllowed() {
		return !"GDPR".equals(config.getDeeplink());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(config != null) {
			config.toBundle(outState);
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Sent on every destroy, whatever ended the popup.
		onDataFromPopup("OneRewardPopupEvent.close");
		cancelTimer();
		// The client and interface are detached and the view removed before destroy, so no page
		// callbacks reach this finished Activity.
		if (_webView != null) {
			_webView.setWebViewClient(null);
			_webView.removeJavascriptInterface("APP");
			relativeLayoutIn.removeView(_webView);
			_webView.destroy();
		}
		_webView = null;

		// A newer popup may already have published itself; only this popup's own reference goes.
		if (instance == this) {
			instance = null;
		}

		super.onDestroy();
	}

	// ==============================================================================================
	// handle back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key so a GDPR popup stays open; otherwise the popup is
		// already finishing and false lets the event go on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isClosingAllowed()) {
				closePopup();
				return false;
			} else {
				Log.d(TAG, "block back button for GDPR");
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// ==============================================================================================

	void cancelTimer() {
		// Nulling the field makes repeated calls no-ops; cancel does not stop a task that is
		// already running.
		if (_timer == null) return;
		_timer.cancel();
		_timer = null;
	}

	/**
	 * May be called from any thread; the view work is posted to the UI thread.
	 */
	void setWebViewAsVisible() {
		Log.d(TAG, " setWebViewAsVisible");
		// set WebView to visible after the call from JS
		OneRewardPopup.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Setting WebView to VISIBLE");
				if (_webView != null) {
					_webView.setVisibility(View.VISIBLE);
					// fix focus
					if (_webView.hasFocus() == false) {
						_webView.requestFocus();
					}
				}
				// From here on, tapping outside no longer closes the popup.
				_relativeLayout.setOnClickListener(null);
				_relativeLayout.removeView(_spinner);
				_spinner = null;
			}
		});
	}

	// ==============================================================================================

	public static void close() {
		if (instance != null) {
			instance.closePopup();
			// Cleared at once instead of waiting for onDestroy, which clears it only if it still
			// points to its own popup.
			instance = null;
		}
	}

	public void closePopup() {
		SentryLogcatAdapter.e("OneConsent",": close popup");
		// Cancelling first keeps the timer from sending a timeout event for a popup already
		// closing.
		cancelTimer();
		finish();
	}

	// ==============================================================================================
	// from webview to caller
	private static OneRewardPopup instance;

	/**
	 * Written by open on every call, null included, and read by the next onCreate.
	 */
	private static StringCallback _onDataFromPopup;

	/**
	 * Called from the UI thread and the timer thread; a callback must accept either.
	 */
	void onDataFromPopup(String data) {
		Log.d(TAG, "onDataFromPopup: " + data);
		if(_callback != null) {
			_callback.pass(data);
		} else {
			Intent intent = new Intent(DATA_ACTION);
			intent.putExtra("data", data);
			sendBroadcast(intent);
		}
	}

	// ==============================================================================================
	// WebView class
	private class JSCustomWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Sets the page global currentPlatform before calling back through APP.
			view.loadUrl("javascript:currentPlatform = 2;");
			// indication of success - "setAsComplete"
			view.loadUrl("javascript:APP.setAsComplete();");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, url);
			try {
				// Always returns true, so the WebView never navigates by itself: CDN URLs are
				// loaded into this view and any other URL goes to an external activity.
				if (!doCustomActionForUrl(url)) {
					view.loadUrl(url);
				}
			} catch (Exception e) {
				Log.d(TAG, "Error shouldOverrideUrlLoading: url=" + url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				// Non-CDN pages also open an external activity here and skip the default handling.
				if (!doCustomActionForUrl(url)) {
					super.onPageStarted(view, url, favicon);
				}
			} catch (Exception e) {
				Log.d(TAG, "Error onPageStarted: url=" + url);
			}
		}

		/**
		 * If no app handles the Intent, startActivity throws and the callers' catch only logs it.
		 */
		private boolean doCustomActionForUrl(String url) {
			if (isCdnUrl(url)) {
				return false;
			}
			if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				startActivity(intent);
				return true;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}

		private boolean isCdnUrl(String url) {
			String cdnUrl = config.getCdnUrl();
			Uri cdn = Uri.parse(cdnUrl);
			// A CDN value without a scheme parses with no host, so a leading // makes it host and
			// path; cdn.example.com/widget gives host cdn.example.com and path /widget.
			if (cdn.getHost() == null) {
				cdn = Uri.parse("//" + cdnUrl);
			}
			Uri target = Uri.parse(url);
			String cdnHost = cdn.getHost();
			if (cdnHost == null || !cdnHost.equalsIgnoreCase(target.getHost())) {
				return false;
			}
			// Scheme and port are compared only when the CDN value states them.
			if (cdn.getScheme() != null && !cdn.getScheme().equalsIgnoreCase(target.getScheme())) {
				return false;
			}
			if (cdn.getPort() != -1 && cdn.getPort() != target.getPort()) {
				return false;
			}
			String cdnPath = cdn.getPath();
			// An empty or root CDN path accepts any path on that host.
			if (cdnPath == null || cdnPath.isEmpty() || "/".equals(cdnPath)) {
				return true;
			}
			String targetPath = target.getPath();
			// Plain string prefix: with CDN path /widget, /widget/index.html matches and /other
			// does not.
			return targetPath != null && targetPath.startsWith(cdnPath);
		}

	}
}
