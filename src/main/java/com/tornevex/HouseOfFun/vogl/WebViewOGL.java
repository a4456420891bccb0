package com.tornevex.HouseOfFun.vogl;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.tornevex.HouseOfFun.GameSurfaceView;
import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.KeyboardUtils;
import com.tornevex.HouseOfFun.LogH;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebViewOGL extends WebView implements VOGLi {
	private static final String KEYBOARD_LOG_TAG = "HOFWebKeyboard";
	private int	m_ID = -1;
	private VOGL m_VOGL = null;
	public boolean m_isLoadedUrl = false;
	public boolean m_isCanGoBack = true;
	private int		m_touchPosY = 0;
	private int		m_nativeViewID = -1;	
	private boolean m_disableRender = false;
	private CWebClient m_client = null;

	/** The view whose tapped field receives the text of the in-game keyboard. */
	private static volatile WebViewOGL s_keyboardTarget = null;

	/**
	 * Delay between lifting the finger and reading the focused field. The tap's focus change
	 * happens in super.onTouchEvent, so reading focus at once could find the previous field.
	 */
	private static final long FOCUS_SETTLE_DELAY_MS = 150;

	// Name of the window variable that holds the tapped field.
	private static final String JS_TARGET_VAR = "__hofKeyboardTarget";

	// Walks the browser focus through framesets, same origin frames and open shadow
	// trees, so the tap ends on the actual field. Cross origin frames are
	// opaque on purpose; the browser cannot read into them.
	private static final String JS_READ_TAPPED_INPUT =
		"(function(){"
		+ "var e=document.activeElement;"
		+ "for(var i=0;i<8;i++){"
		+ "if(!e)break;"
		+ "if(e.shadowRoot&&e.shadowRoot.activeElement){e=e.shadowRoot.activeElement;continue;}"
		+ "if(!e.tagName)break;"
		+ "var t=e.tagName.toLowerCase();"
		+ "if(t!=='iframe'&&t!=='frame')break;"
		+ "try{var d=e.contentDocument;if(!d)return {ime:'frame-empty'};e=d.activeElement;}"
		+ "catch(err){return {ime:'frame-cross-origin'};}"
		+ "}"
		+ "if(!e)return {skip:'no-active-element'};"
		+ "var tag=e.tagName?e.tagName.toLowerCase():'';"
		+ "var type=(e.type||'text').toLowerCase();"
		+ "var role=(e.getAttribute&&e.getAttribute('role'))||'';"
		+ "var editable=(tag==='textarea')||e.isContentEditable===true||role==='textbox'"
		+ "||(tag==='input'&&['text','search','email','url','tel','password','number'].indexOf(type)>=0);"
		+ "if(!editable)return {skip:tag+'/'+type};"
		+ "window." + JS_TARGET_VAR + "=e;"
		+ "return {text:e.isContentEditable?(e.textContent||''):(e.value||'')};"
	+"})()";
	
	public WebViewOGL(int webid, int nativeviewid, Context context, int textureID, int width, int height)
    {
        super(context);
        enforceLeftToRightLayout();
        m_ID = webid;
        m_nativeViewID = nativeviewid;
        
        m_VOGL = new VOGL(context, this, textureID);
        initScrollbarSettings();
	}
	
	public WebViewOGL(Context context) {
		super(context);
		enforceLeftToRightLayout();
		m_VOGL = new VOGL(context, this, 0);
		initScrollbarSettings();
	}
	
	public WebViewOGL(Context context, AttributeSet attrs) {
		super(context, attrs);
		enforceLeftToRightLayout();
		m_VOGL = new VOGL(context, this, 0);
		initScrollbarSettings();
	}
	
	public WebViewOGL(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		enforceLeftToRightLayout();
		m_VOGL = new VOGL(context, this, 0); 
		initScrollbarSettings();
	}

	/**
	 * Forces the layout direction to be Left to Right.
	 */
	private void enforceLeftToRightLayout() {
		setLayoutDirection(LAYOUT_DIRECTION_LTR);
		setTextDirection(TEXT_DIRECTION_LTR);
	}
	
	private void initScrollbarSettings()
	{
		setVerticalScrollBarEnabled(false); 
		setHorizontalScrollBarEnabled(false);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setScrollbarFadingEnabled(true);
		setScrollBarDefaultDelayBeforeFade(0);
		setScrollBarFadeDuration(1);
        setScrollContainer(false);
        setAlpha(0.0f); // do no draw this shit
	}
	
	@Override
	public eTYPE GetType() { return eTYPE.eT_WEBVIEW; }

	@Override
	public void onDrawFrameVOGL(SurfaceView renderer) 
	{
		if (m_disableRender) return;

		m_VOGL.DrawFrame(renderer);
	}

	@Override
	public void onSurfaceCreatedVOGL() {
		m_VOGL.SurfaceCreated();		
	}

	@Override
	public void onSurfaceChangedVOGL(int width, int height) {
		m_VOGL.SurfaceChanged(width, height);
	}

	@Override
	public void onSurfaceDestroyedVOGL() {
		m_VOGL.SurfaceDestroyed();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (m_disableRender) return;

		m_VOGL.Draw(canvas, false);
	}

	@Override
	public void SuperOnDraw(Canvas canvas) {
		if (m_disableRender) return;

		super.onDraw(canvas);
	}
	
	@Override
	public void SuperSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
	}

	@Override
	public void Refresh() {
        postInvalidate();
    }
    
    @Override
   	public void onPause() {
    }
    
    @Override
   	public void onResume() {
    }
    
    @Override
	public void Delete() {
    	// Just in case the user exits while the in-game keyboard is open.
    	if (s_keyboardTarget == this) {
    		s_keyboardTarget = null;
    	}
    	m_VOGL.Release();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the in-game keyboard is up, taps belong to the game (and the keyboard
		// listener).
		if (IsInGameKeyboardShown()) {
			// Returning false without calling super keeps the WebView from reacting to the tap.
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_touchPosY = (int)event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// The tap will focus the tapped field. Check later whether it is
				// a text input and ask via a javascript the field for its contents
				if (shouldOfferInGameKeyboard()) {
					checkTappedInput();
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Fall back to a plain connection when the WebView offers none.
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		// dummyMode false: the plain connection is used for real text editing.
		return connection != null ? connection : new BaseInputConnection(this, false);
	}

	private void checkTappedInput() {
		// give the tapped field time to be focussed before checking for a focused field
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// The keyboard may have opened during the delay; a second probe must not run then.
				if (IsInGameKeyboardShown()) {
					return;
				}
				// A previous target whose close was never reported is cleared.
				if (s_keyboardTarget != null) {
					// Clearing the stale target lets openInGameKeyboard accept a new one.
					LogH.e(KEYBOARD_LOG_TAG, "close was never reported, clearing stale target");
					s_keyboardTarget = null;
				}
				evaluateJavascript(JS_READ_TAPPED_INPUT, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						onTappedInputRead(value);
					}
				});
			}
		}, FOCUS_SETTLE_DELAY_MS);
	}

	/** Called back with the probe result (JS_READ_TAPPED_INPUT). Opens the in-game keyboard
	 *  on editable fields; cross-origin fields get their text later as key events. */
	private void onTappedInputRead(String value) {
		JSONObject probe = null;
		try {
			// A null result becomes the text "null". That parses to JSONObject.NULL, not a
			// JSONObject, so probe stays null and is logged as "did not run".
			Object parsed = new JSONTokener(value == null ? "null" : value).nextValue();
			if (parsed instanceof JSONObject) {
				probe = (JSONObject)parsed;
			}
		} catch (JSONException unreadable) {
			LogH.e(KEYBOARD_LOG_TAG, "unreadable probe result: " + value);
			return;
		}
		if (probe == null) {
			LogH.e(KEYBOARD_LOG_TAG, "probe did not run, result: " + value);
			return;
		}
		// Only an editable same-origin field yields "text", and the probe has already stored it in
		// the window variable that deliverTextViaJs reads.
		if (probe.has("text")) {
			String initialText = probe.optString("text", "");
			LogH.i(KEYBOARD_LOG_TAG, "opening keyboard for field with "
			+ initialText.length() + " chars");
			// This flag picks the delivery path when the keyboard closes. It must be set before
			// opening.
			m_crossOriginField = false;
			openInGameKeyboard(initialText);
			return;
		}
		if (probe.has("ime")) {
			LogH.i(KEYBOARD_LOG_TAG, "opening keyboard for cross-origin field (" + probe.optString("ime") + ")");
			m_crossOriginField = true;
			openInGameKeyboard("");
			return;
		}
		LogH.i(KEYBOARD_LOG_TAG, "tap was not on a field: " + probe.optString("skip"));
	}

	private static boolean shouldOfferInGameKeyboard() {
		// Only gamepad users get the in-game keyboard.
		return GameSurfaceView.isStickOrDpadGamepadConnected();
	}

	private void openInGameKeyboard(String initialText) {
		// The target is static, so only one view across the app can own the keyboard. A second
		// open is ignored while one is pending.
		if (s_keyboardTarget != null || !shouldOfferInGameKeyboard()) {
			return;
		}
		s_keyboardTarget = this;
		// Hide the system keyboard before the in-game one opens.
		try {
			KeyboardUtils.forceCloseKeyboard(this);
		} catch (Exception ex) {
			LogH.e(KEYBOARD_LOG_TAG, "forceCloseKeyboard failed: " + ex);
		}
		JniCommon.onWebViewInputFocused(initialText);
	}

	public static boolean IsInGameKeyboardShown() {
		return s_keyboardTarget != null && JniCommon.isVirtualKeyboardShown();
	}

	/** Called when the in-game keyboard closes. */
	public static void OnInGameKeyboardDone(final String text) {
		// The static field is read once, so the posted runnable works on the same view even if the
		// field changes before it runs.
		final WebViewOGL target = s_keyboardTarget;
		LogH.i(KEYBOARD_LOG_TAG, "keyboard closed, target=" + (target != null));
		if (target == null) {
			return;
		}
		// post returns false when the view cannot take the runnable. The target is then cleared
		// here, or every later tap would be blocked.
		if (!target.post(new Runnable() {
			@Override
			public void run() {
				target.deliverTextToTappedInput(text);
				// The target is cleared only after delivery, so touches stay with the game until
				// the text is written.
				s_keyboardTarget = null;
			}
		})) {
			// The view is gone
			s_keyboardTarget = null;
		}
	}

	private boolean m_crossOriginField = false;

	private void deliverTextToTappedInput(String text) {
		if (m_crossOriginField) {
			// A cross-origin field can't be reached from JS, so the text is typed as key events.
			LogH.i(KEYBOARD_LOG_TAG, "deliver via key events=" + deliverTextViaKeyEvents(text));
		} else {
			deliverTextViaJs(text);
		}
		m_crossOriginField = false;
	}

	/** Deliver text as Ctrl+A then key events */
	private boolean deliverTextViaKeyEvents(String text) {
		try {
			long now = SystemClock.uptimeMillis();
			// Ctrl+A selects the field's old text, so the typed text replaces it instead of being
			// appended.
			dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.META_CTRL_ON));
			dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON));
			dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON));
			dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0, KeyEvent.META_CTRL_ON));
			if (text != null && !text.isEmpty()) {
				KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
				KeyEvent[] events = map.getEvents(text.toCharArray());
				// getEvents returns null when some character has no key on the virtual keyboard
				// map. Nothing is typed then, but the old text stays selected.
				if (events == null) {
					LogH.e(KEYBOARD_LOG_TAG, "no key mapping for typed text");
					return false;
				}
				for (KeyEvent event : events) {
					// Each event gets a fresh time and repeat count 0, so none is taken as an
					// auto-repeat.
					dispatchKeyEvent(KeyEvent.changeTimeRepeat(event, SystemClock.uptimeMillis(), 0));
				}
			} else {
				// empty: Ctrl+A selected the old text, a Del removes it.
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
			return true;
		} catch (Exception ex) {
			LogH.e(KEYBOARD_LOG_TAG, "key deliver failed: " + ex);
			return false;
		}
	}

	/** Write new text into the same origin tap (contentEditable handled as well) */
	private void deliverTextViaJs(String text) {
		String script =
			"(function(){var e=window." + JS_TARGET_VAR + ";if(!e)return 'no-target';"
			+ "var v=" + JSONObject.quote(text) + ";"
			+ "if(e.isContentEditable){e.textContent=v;}"
			+ "else{var d=Object.getOwnPropertyDescriptor(Object.getPrototypeOf(e),'value');"
			+ "if(d&&d.set){d.set.call(e,v);}else{e.value=v;}}"
			+ "try{e.focus();}catch(err){}"
			+ "e.dispatchEvent(new Event('input',{bubbles:true}));"
			+ "e.dispatchEvent(new Event('change',{bubbles:true}));"
			+ "window." + JS_TARGET_VAR + "=null;return 'ok';"
		+"})()";
		evaluateJavascript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				LogH.i(KEYBOARD_LOG_TAG, "delivering text via JS: " + value);
			}
		});
	}
	
	// On key down, scroll by the last touch position when it was in the lower half.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN) { 
			// Scrolls only for a touch below half the height minus 20 px. Example: height 800
			// gives threshold 380; a touch at y=500 scrolls down by 500. Key events typed by
			// deliverTextViaKeyEvents pass through here too.
			if (m_touchPosY > (getHeight() / 2) - 20) {
				if (m_touchPosY >= 0 && m_touchPosY < getHeight()) {
					scrollTo(getScrollX(), getScrollY() + m_touchPosY);
					// Reset so only the first key down after a touch scrolls.
					m_touchPosY = 0;
				}
			} 
		}
		return super.dispatchKeyEvent(event);	
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public int		GetUID() { return m_VOGL.GetUID(); }
	public void		Resize(int w, int h) { m_VOGL.Resize(w, h); }
	public void		SetTextureID(int id) { m_VOGL.SetTextureID(id); }
	public void 	GoPrevPage() {
		if (!m_isLoadedUrl) return;	
		// m_isLoadedUrl is cleared first, so repeated calls go back only one page until it is set
		// again.
		if (!canGoBack()) return;
		m_isLoadedUrl = false;
		goBack();
	}
	
	public void	RefreshValueGoBack() {
		HOFActivity.GetHOFActivity().runOnUiThread(
				new Runnable() 
				{
					public void run() 
					{
						// canGoBack must be read on the UI thread. m_isCanGoBack is updated later,
						// so reading it right after this call may give the old value.
						m_isCanGoBack = canGoBack();
					}
				});  		
	}
	
	public class JSFunc {
		public String	Code = "";
		public int 		WebViewID = 0;
		public int 		FuncID = 0;
	}
	
	public int				m_js_func_counter = 1;
	public SparseArray<JSFunc>	m_js_funcs = new SparseArray<JSFunc>();
	
	/** Add a JS function @code to the WebView, return the function */
	public JSFunc	AddJS(String code) {
		JSFunc Func = GenerateJSFunc(code);
		m_js_funcs.put(Func.FuncID, Func);
		return Func;
	}
	
	/** Run JS function @code at the WebView, return the function ID */
	public int		RunJS(String code) {
		JSFunc Func = GenerateJSFunc(code);
		loadUrl(Func.Code);
		return Func.FuncID;
	}
	
	private JSFunc GenerateJSFunc(String code) {
		JSFunc Func = new JSFunc();
		
		m_js_func_counter++;
		// IDs run 2..1000000, then wrap to 1. After a wrap, AddJS can overwrite an older stored
		// function with the same ID.
		if (m_js_func_counter > 1000000) m_js_func_counter = 1;
		
		Func.WebViewID  = m_ID; 
		Func.FuncID = m_js_func_counter;
		
		String func_name = "VOGLfunc" + Integer.toString(Func.FuncID);
		// The code is wrapped in a named function, so a "return" inside it is valid.
		Func.Code = "javascript:var "+ func_name + " = function () {" + code + "};" + func_name + "();";
		
		return Func;
	}
	
	/** Run all JS functions on the WebView, return count of functions */
	public int				RunAllJSFunc() { 
		int count = m_js_funcs.size();
		
		// Functions run in ascending ID order, which differs from insertion order after a wrap.
		for (int i = 0; i < count; i++) { 
			JSFunc Func = m_js_funcs.valueAt(i);
			loadUrl(Func.Code);
		}
		return count;
	}
	
	public void		PerformJSCode(String jscode) {
		// Errors are reported to the native side via JSInterface.
		String code = "try{" + jscode + "} catch (err) { if (JSInterface) { JSInterface.OnJsError(" + Integer.toString(m_nativeViewID) + "); } }";
		evaluateJavascript(code, null);
	}

	/**
	 * Forwards a message from the web page to the native side.
	 */
	public void onMessage(String msg) {
		JniCommon.onWebViewMessage(m_nativeViewID, msg);
	}
	
	public void 	DisableRender() { m_disableRender = true; }
	public void 	EnableRender() { m_disableRender = false; }

	public CWebClient	GetCWebClient() {
		return m_client;
	}

	public void 		SetCWebClient(CWebClient _client) {
		m_client = _client;
		setWebViewClient(m_client);
	}
}
