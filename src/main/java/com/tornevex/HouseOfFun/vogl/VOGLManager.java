/*
 * Keeps a registry of overlay views (web views and video views) that render into GL textures,
 * keyed by small integer ids in the range 0 to 99. A create call reserves an id in m_customViewsID
 * on the calling thread and returns it at once. The view itself is built later on the UI thread
 * and only then put into m_customViews, so until that happens every lookup for the id fails.
 * Render-surface lifecycle calls are passed on to each registered view. Most web view operations
 * first check the id and type with CheckControlValid and then post the UI work to the UI thread.
 */
package com.tornevex.HouseOfFun.vogl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.LogH;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Vector;

public class VOGLManager {

	/**
	 * Snapshot returned by GetWebViewOGLParams; when the id is not a built web view, all fields
	 * keep their defaults (0, 0, false).
	 */
	public class WebViewParams
	{
		public int ID = 0;
		public int UID = 0;
		public boolean IsEndLoadUrl = false;
	}
	
	public static final int REQUEST_SELECT_FILE=100;
	/**
	 * Each openFileChooser overload appends its callback here; nothing in this class removes them.
	 */
	public static Vector<ValueCallback<Uri>> s_uploadMessages = new Vector<ValueCallback<Uri>>();
	/**
	 * Holds at most one pending callback from onShowFileChooser; a new request first answers the
	 * previous one with null.
	 */
	public static ValueCallback<Uri[]> s_uploadMessages_5_0 = null;
	public static final int FILECHOOSER_RESULTCODE=1; 
	/**
	 * Set by the constructor, so Get returns the most recently constructed manager.
	 */
	static VOGLManager s_mngr;
	static VOGLManager Get()
	{
		return s_mngr;
	}
	final String LOG_TAG = "VOGLManager";

	/**
	 * An id sits here from reservation onward, even while its view is still being built;
	 * m_customViews, the next field, holds only built views and is also the lock object for both
	 * maps.
	 */
	private SparseArray<Boolean> m_customViewsID = new SparseArray<Boolean>();
	private SparseArray<VOGLi> m_customViews = new SparseArray<VOGLi>();
	private SurfaceView m_render = null;
	private Context m_context = null;

	public VOGLManager()
	{
		s_mngr = this;
	}

	/**
	 * Returns the lowest id from 0 to 99 with no reservation, or -1 when all 100 are taken; for
	 * example, with 0, 1 and 3 reserved it returns 2. It does not reserve the id itself; callers
	 * put it into m_customViewsID afterwards.
	 */
	private int FindEmptyId() {
		int id = -1;

		synchronized (m_customViews) {
			for(int i = 0 ; i < 100 ; i++) {
				if (m_customViewsID.indexOfKey(i) < 0) {
					id = i;
					break;
				}
			}
		}
		return id;
	}

	/** Gives back an id reserved for a view that is not built. */
	private void ReleaseId(int id) {
		synchronized (m_customViews) {
			m_customViewsID.remove(id);
		}
	}

	public void SetRender(SurfaceView _render) {
		m_render = _render;
	}

	public void SetContext(Context _context) {
		m_context = _context;
	}

	/**
	 * Fences are drained before any view draws; each view then draws into m_render while the
	 * registry lock is held.
	 */
	public void onDrawFrameVOGL() {
		VOGLNative.drainFences();
		synchronized (m_customViews) {
			for (int i = 0; i < m_customViews.size(); i++) {
				VOGLi view = m_customViews.valueAt(i);
				view.onDrawFrameVOGL(m_render);
			}
		}
	}

	/**
	 * Passes the event to every built view, in the SparseArray's ascending id order.
	 */
	public void onSurfaceDestroyedVOGL() {
		for (int i = 0; i < m_customViews.size(); i++) {
			VOGLi view = m_customViews.valueAt(i);
			view.onSurfaceDestroyedVOGL();
		}
	}

	public void onSurfaceCreatedVOGL() {
		VOGLNative.probe();
		synchronized (m_customViews) {
			for (int i = 0; i < m_customViews.size(); i++) {
				VOGLi view = m_customViews.valueAt(i);

				view.onSurfaceCreatedVOGL();
			}
		}
	}

	public void onPause() {
		for (int i = 0; i < m_customViews.size(); i++) {
			VOGLi view = m_customViews.valueAt(i);
			view.onPause();
		}
	}

	public void onResume() {
		for (int i = 0; i < m_customViews.size(); i++) {
			VOGLi view = m_customViews.valueAt(i);
			view.onResume();
		}
	}

	public void onSurfaceChangedVOGL(int width, int height) {
		synchronized (m_customViews) {
			int sz = m_customViews.size();
			for (int i = 0; i < sz; i++) {
				VOGLi view = m_customViews.valueAt(i);
				view.onSurfaceChangedVOGL(width, height);
			}
		}
	}

	/**
	 * Returns true both when the view was queued for deletion and when the id has no built view.
	 * The actual removal runs later on the UI thread, so the view can still be found for a short
	 * time after this returns. If posting the runnable throws, both map entries are removed at
	 * once and false is returned.
	 */
	public boolean DeleteView(final int _viewId) {
		synchronized (m_customViews) {
			if (m_customViews.get(_viewId, null) != null) {
				try {
					HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
								// Delete runs before the view is detached from the layout; if
								// either step throws, the error is only logged and the map entries
								// below are still removed.
								m_customViews.get(_viewId).Delete();
								HOFActivity.GetMainLayout().removeView((View) m_customViews.get(_viewId));
								Log.i(LOG_TAG, "delete view: success");
							} catch (Exception e) {
								SentryLogcatAdapter.e(LOG_TAG, "delete view: error delete from layout");
							}
							synchronized (m_customViews) {
								m_customViews.remove(_viewId);
								m_customViewsID.remove(_viewId);
							}
						}
					});
				} catch (Exception e) {
					SentryLogcatAdapter.e(LOG_TAG, "delete view: error run thread");
					m_customViews.remove(_viewId);
					m_customViewsID.remove(_viewId);
					return false;
				}
			}

			return true;
		}
	}

	public native static void JsEvalError(int jsErrorCode);

	/**
	 * Bridge object exposed to page JavaScript: messages are forwarded to the owning view's
	 * onMessage, and error codes go to the native JsEvalError.
	 */
	class JSInterface
	{
		private WebViewOGL mView;
		public JSInterface(WebViewOGL view)
		{
			mView = view;
		}
		@JavascriptInterface
		public void onMessageReceived(String message)
		{
			mView.onMessage(message);
		}

		@JavascriptInterface
		public void OnJsError(int jsErrorCode)
		{
			JsEvalError(jsErrorCode);
		}
	}

	/**
	 * Returns the reserved id before the view exists, or -1 when no id is free or posting to the
	 * UI thread fails (the id is then released). Until onCreateWebView registers the view, calls
	 * such as WebView_addJS with this id return -1.
	 */
	public int CreateWebView(final String _url, final String _jsCode, final int _textureID, final int _nativeViewId, final int _x, final int _y, final int _w, final int _h, final boolean createMsgHandler, final boolean overrideURL, final boolean disableFontScale)
	{
		final int id = FindEmptyId();

		if (id < 0) {
			SentryLogcatAdapter.e(LOG_TAG, "create webview: error - can't find free id");
			return id;
		}
		synchronized (m_customViews) {
			m_customViewsID.put(id, true);
		}
		try {
			HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
				public void run() {
					onCreateWebView(id, _url, _jsCode, _textureID, _nativeViewId, _x, _y, _w, _h, createMsgHandler, overrideURL, disableFontScale);
				}
			});
		} catch (Exception e) {
			SentryLogcatAdapter.e(LOG_TAG, "create webview: error run thread ");
			ReleaseId(id);
			return -1;
		}
		return id;
	}

	/**
	 * Runs on the UI thread; on each early return it releases the reserved id, so a failed
	 * creation leaves no reservation behind.
	 */
	private void onCreateWebView(final int id, final String _url, final String _jsCode, final int _textureID, final int _nativeViewId, final int _x, final int _y, final int _w, final int _h, final boolean createMsgHandler, final boolean overrideURL, final boolean disableFontScale) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The view is hidden only on PC and only when both sizes are at most 2; for example, 1x1
		// is hidden, while 2x3 stays visible.
		boolean hiddenView = (_w <= 2 && _h <= 2) && HOFActivity.GetIsPC();
		param.width = _w;
		param.height = _h;
		param.setMargins(_x, _y, 0, 0);

		RelativeLayout mainLayout = HOFActivity.GetMainLayout();
		if (mainLayout == null) {
			LogH.e(LOG_TAG, "create webview: can't find main layout");
			ReleaseId(id);
			return;
		}

		final WebViewOGL wv;
		try {
			// If construction throws, the native side is told through onWebViewOpenFailed with the
			// native view id, and the page is never loaded.
			wv = new WebViewOGL(id, _nativeViewId, m_context, _textureID, _w, _h);
		} catch (Exception e) {
			LogH.e(LOG_TAG, String.format("Failed to create a WebView from url: %s", _url));
			Sentry.captureException(e);
			JniCommon.onWebViewOpenFailed(_nativeViewId);
			ReleaseId(id);
			return;
		}

		if (hiddenView) {
			wv.setVisibility(View.GONE);
		}

		mainLayout.addView(wv, param);
		wv.Resize(_w, _h);

		WebSettings settings = wv.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		wv.setInitialScale(1);

		if (disableFontScale) {
			wv.getSettings().setTextZoom(100);
		}

		// The client gets both the id and the view's UID; onPageFinished acts only when the UID
		// still matches the view stored under that id.
		int uid = wv.GetUID();
		wv.SetCWebClient(new CWebClient(id, uid));

		if (overrideURL) {
			wv.GetCWebClient().enableURLOpenInExternalBrowser(true);
		}

		// The three openFileChooser overloads each queue their callback and open an
		// ACTION_GET_CONTENT chooser with FILECHOOSER_RESULTCODE. The two-argument form accepts
		// any type, and the other two accept images.
		WebChromeClient chromeClient = new WebChromeClient() {
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				try {
					s_uploadMessages.add(uploadMsg);
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");

					HOFActivity.GetHOFActivity().startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
				} catch (Exception e) {
					SentryLogcatAdapter.e(LOG_TAG, "ChromeClient: error open file chooser");
				}
			}
			@Override
			public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> filePathCallback,WebChromeClient.FileChooserParams fileChooserParams){
				try {
					if(s_uploadMessages_5_0 != null) {
						s_uploadMessages_5_0.onReceiveValue(null);
						s_uploadMessages_5_0 = null;
					}
					s_uploadMessages_5_0 = filePathCallback;
					Intent intent = fileChooserParams.createIntent();
					try {
						HOFActivity.GetHOFActivity().startActivityForResult(intent, REQUEST_SELECT_FILE);
					} catch (ActivityNotFoundException e) {
						s_uploadMessages_5_0 = null;
						return false;
					}
					return true;
				} catch (Exception e) {
					SentryLogcatAdapter.e(LOG_TAG, "ChromeClient: error open file chooser");
					return false;
				}
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				try {
					s_uploadMessages.add(uploadMsg);
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					HOFActivity.GetHOFActivity().startActivityForResult(Intent.createChooser(i,"File Browser"), FILECHOOSER_RESULTCODE);
				} catch (Exception e) {
					SentryLogcatAdapter.e(LOG_TAG, "ChromeClient: error open file chooser");
				}
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                try {
                    s_uploadMessages.add(uploadMsg);
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    HOFActivity.GetHOFActivity().startActivityForResult( Intent.createChooser( i, "File Chooser" ), VOGLManager.FILECHOOSER_RESULTCODE );
                } catch (Exception e) {
                    SentryLogcatAdapter.e(LOG_TAG, "ChromeClient: error open file chooser");
                }
			}
		};
		wv.setWebChromeClient(chromeClient);
		wv.getSettings().setJavaScriptEnabled(true);

		if (createMsgHandler) {
			// When requested, page scripts can reach JSInterface under the global name
			// "JSInterface".
			wv.addJavascriptInterface(new JSInterface(wv), "JSInterface");
		}

		wv.getSettings().setDomStorageEnabled(true);
		wv.loadUrl(_url);

		wv.onSurfaceChangedVOGL(_w, _h);

		// Registration happens only after setup and loadUrl, so CheckControlValid rejects this id
		// until this point. _jsCode must be non-null because isEmpty is called on it.
		synchronized (m_customViews) {
			m_customViews.put(id, wv);
		}
		if (!_jsCode.isEmpty()) {
			wv.AddJS(_jsCode);
		}
	}

	/**
	 * Called with the id and UID the CWebClient was built with; a callback whose UID differs from
	 * the view now stored under the id is ignored.
	 */
	public void onPageFinished(int id, int uid)
	{
		if(CheckControlValid(id, VOGLi.eTYPE.eT_WEBVIEW)) {
			WebViewOGL wv = (WebViewOGL)m_customViews.get(id);
			if (wv.GetUID() == uid)
			{
				wv.m_isLoadedUrl = true;
				wv.RefreshValueGoBack();
				wv.RunAllJSFunc();
			}
		}
	}

	public WebViewParams GetWebViewOGLParams(int id) {
		WebViewParams params = new WebViewParams();
		if (CheckControlValid(id, VOGLi.eTYPE.eT_WEBVIEW)) {
			WebViewOGL wv = (WebViewOGL)m_customViews.get(id);
			params.ID = id;
			params.UID = wv.GetUID();
			params.IsEndLoadUrl = wv.m_isLoadedUrl;
		}
		return  params;
	}
	/**
	 * The view is looked up again inside the runnable, so it must still be registered when the UI
	 * thread runs it.
	 */
	public void WebViewGoBack(final int _id) {
		if (CheckControlValid(_id, VOGLi.eTYPE.eT_WEBVIEW)) {
			HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
				public void run() {
					((WebViewOGL)m_customViews.get(_id)).GoPrevPage();
				}
			});
		}
	}

	public void AddWebViewMessageHandler(final int _id)
	{
		if(CheckControlValid(_id, VOGLi.eTYPE.eT_WEBVIEW)) {		
			HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
				public void run() {
					((WebViewOGL)m_customViews.get(_id)).addJavascriptInterface(new JSInterface(((WebViewOGL)m_customViews.get(_id))), "JSInterface");
				}
			});
		}
	}

	/**
	 * Rendering is switched off on the calling thread right away, while the visibility change
	 * waits for the UI thread.
	 */
	public void WebViewDisableRender(int id) {
		if (CheckControlValid(id, VOGLi.eTYPE.eT_WEBVIEW)) {
			final WebViewOGL webView = (WebViewOGL) m_customViews.get(id);
			webView.DisableRender();
            HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
                public void run() {
					webView.setVisibility(View.GONE);
                }
            });
		}
	}

	public void WebViewEnableRender(int id) {
		if (CheckControlValid(id, VOGLi.eTYPE.eT_WEBVIEW)) {
			final WebViewOGL webView = (WebViewOGL) m_customViews.get(id);
			webView.EnableRender();
            HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
                public void run() {
					webView.setVisibility(View.VISIBLE);
                }
            });
		}
	}

	/**
	 * Returns true for an id that is not a built web view.
	 */
	public boolean WebViewCanGoBack(int id) {
		if (CheckControlValid(id, VOGLi.eTYPE.eT_WEBVIEW)) {
			WebViewOGL wv = (WebViewOGL)m_customViews.get(id);
			return wv.m_isCanGoBack;
		}
		return true;
	}

	/**
	 * Fails for ids that are only reserved, deleted or never used, and for a view of the other
	 * type.
	 */
	private boolean CheckControlValid(int id, VOGLi.eTYPE type) {
		return ((m_customViews.get(id) != null) && (m_customViews.get(id).GetType() == type));
	}

	/**
	 * Hit-tests visible web views with non-zero size against their on-screen rectangles, with the
	 * left and top edges inside and the right and bottom edges outside. Among hits, the one with
	 * the highest child index in its parent wins, and ties go to the later entry because of >=.
	 * For example, hits at child indexes 3 and 5 return the one at 5. A view with no ViewGroup
	 * parent uses its registry position instead. Returns null when nothing is hit.
	 */
	public WebViewOGL findTopmostWebViewAtScreen(float x, float y) {
		synchronized (m_customViews) {
			WebViewOGL topmostWebView = null;
			int topmostOverlayIndex = Integer.MIN_VALUE;
			for (int i = 0; i < m_customViews.size(); ++i) {
				VOGLi view = m_customViews.valueAt(i);
				if (view == null || view.GetType() != VOGLi.eTYPE.eT_WEBVIEW) {
					continue;
				}

				WebViewOGL webView = (WebViewOGL)view;

				if (webView.getVisibility() != View.VISIBLE) {
					continue;
				}

				int width = webView.getWidth();
				int height = webView.getHeight();

				if (width <= 0 || height <= 0) {
					continue;
				}

				int[] location = new int[2];
				webView.getLocationOnScreen(location);

				int left = location[0];
				if (x < left || x >= (left + width)) {
					continue;
				}

				int top = location[1];
				if (y < top || y >= (top + height)) {
					continue;
				}

				int currentIndex = i;
				ViewParent parent = webView.getParent();
				if (parent instanceof ViewGroup) {
					currentIndex = ((ViewGroup)parent).indexOfChild(webView);
				}

				if (currentIndex >= topmostOverlayIndex) {
					topmostWebView = webView;
					topmostOverlayIndex = currentIndex;
				}
			}
			return topmostWebView;
		}
	}

	/**
	 * Calls Refresh on every built view, with no lock held.
	 */
	public void RefreshAll(){
		for (int i = 0 ; i < m_customViews.size();i++)
		{
			VOGLi view = m_customViews.valueAt(i);
			view.Refresh();
		}
	}

	/**
	 * Returns the FuncID of the added function, or -1 when the id is not a built web view.
	 */
	public int WebView_addJS(int _id, String _jsCode) {
		if (!CheckControlValid(_id, VOGLi.eTYPE.eT_WEBVIEW)) {
			return -1;
		}
		return ((WebViewOGL)m_customViews.get(_id)).AddJS(_jsCode).FuncID;
	}

	public void WebView_PerformJsCode(final int _id, final String _code) {
		if (CheckControlValid(_id, VOGLi.eTYPE.eT_WEBVIEW)) {
			HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					((WebViewOGL)m_customViews.get(_id)).PerformJSCode(_code);
				}
			});
		}
	}

	/**
	 * Returns -1 for an id that is not a built web view; otherwise returns RunJS's own result.
	 */
	public int WebView_runJS(int _id, String _funcName) {
		if (!CheckControlValid(_id, VOGLi.eTYPE.eT_WEBVIEW)) {
			return -1;
		}
		return ((WebViewOGL)m_customViews.get(_id)).RunJS(_funcName);
	}

	/**
	 * The existing RelativeLayout params (the type onCreateWebView attached) are changed in place,
	 * and Resize and onSurfaceChangedVOGL run on the calling thread. setLayoutParams is posted to
	 * the UI thread so the layout picks up the new margins and size.
	 */
	public void WebView_SetPosAndSize(int id, int x, int y, int w, int h) {
		if (CheckControlValid(id, VOGLi.eTYPE.eT_WEBVIEW)) {
			WebViewOGL wv = (WebViewOGL)m_customViews.get(id);

			final RelativeLayout.LayoutParams _param=(RelativeLayout.LayoutParams)wv.getLayoutParams();

			_param.width = w;
			_param.height = h;
			_param.setMargins(x, y, 0, 0);
			wv.Resize(w, h);
			wv.onSurfaceChangedVOGL(w, h);
			HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					wv.setLayoutParams(_param);
				}
			});
		}
	}

	/**
	 * Uses the same reserve-then-build flow as CreateWebView: the returned id has no usable view
	 * until onCreateVideoView registers it.
	 */
	public int CreateVideoView(final String _url, final int _textureID, final int _nativeViewId, final int _x, final int _y, final int _w, final int _h) {
		final int id = FindEmptyId();
		Log.i(LOG_TAG, "CreateVideoView url = " + _url + " _textureID="+ _textureID + " _x=" + _x + " _y=" + _y + " _w" + _w + " _h=" + _h);
		if (id < 0) {
			SentryLogcatAdapter.e(LOG_TAG, "create webview: error - can't find free id");
			return -1;
		}
		synchronized (m_customViews) {
			m_customViewsID.put(id, true);
		}
		try {
			HOFActivity.GetHOFActivity().runOnUiThread(new Runnable() {
				public void run() {
					onCreateVideoView(id, _nativeViewId, _url, _textureID, _x, _y, _w, _h);
				}
			});
		} catch (Exception e) {
			SentryLogcatAdapter.e(LOG_TAG, "create MediaPlayer: error run thread ");
			ReleaseId(id);
			return -1;
		}
		return id;
	}

	private void onCreateVideoView(final int id, final int _nativeViewId, final String _url, final int _textureID, final int _x, final int _y, final int _w, final int _h) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.width = _w;
		param.height = _h;
		param.setMargins(_x, _y, 0, 0);
		RelativeLayout mainLayout = HOFActivity.GetMainLayout();
		if (mainLayout == null) {
			SentryLogcatAdapter.e(LOG_TAG, "create webview: can't find main layout");
			ReleaseId(id);
			return;
		}
		final VideoViewOGL videoView = new VideoViewOGL(id, _nativeViewId, m_context, _textureID, _w, _h);

		// Any URL starting with "http", which includes "https", goes through the Uri overload with
		// the context; anything else is passed as a plain path string.
		if (_url.startsWith("http")) {
			videoView.setDataSource(m_context, Uri.parse(_url));
		} else {
			videoView.setDataSource(_url);
		}

		// Playback starts before the view is attached to the layout and before it is registered.
		videoView.play();

		mainLayout.addView(videoView, param);
		videoView.onSurfaceChangedVOGL(_w, _h);
		synchronized (m_customViews) {
			m_customViews.put(id, videoView);
		}
	}

	/**
	 * Returns false without changing anything when the id is not a built video view.
	 */
	public boolean SetVideoVolume(int id, float _value) {
		if (!CheckControlValid(id, VOGLi.eTYPE.eT_VIDEOVIEW)) {
			return false;
		}
		((VideoViewOGL)m_customViews.get(id))._SetVolume(_value);
		return true;
	}

	public void SetVideoPause(int id, boolean _value) {
		if (CheckControlValid(id, VOGLi.eTYPE.eT_VIDEOVIEW)) {
			((VideoViewOGL)m_customViews.get(id))._SetPause(id, _value);
		}
	}

	/**
	 * Logs an error when the id is not a built web view; when the view has no CWebClient, the call
	 * does nothing.
	 */
	public void EnableURLOpenInExternalBrowser(int id, boolean _value) {
		if (CheckControlValid(id, VOGLi.eTYPE.eT_WEBVIEW)) {
			WebViewOGL wv = (WebViewOGL)m_customViews.get(id);
			if (wv.GetCWebClient() != null) {
				Log.d(LOG_TAG, "web client ok");
				wv.GetCWebClient().enableURLOpenInExternalBrowser(_value);
			}
		} else {
			SentryLogcatAdapter.e(LOG_TAG,"Control doesn't valid.");
		}
	}

	private void onCreateGooglePlus(int id, int _textureID, int _x, int _y, int _w, int _h) {
	}

	public int CreateGooglePlus(int _textureID, int _x, int _y, int _w, int _h) {
		return -1;
	}
}
