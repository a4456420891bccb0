package com.melravo.vglkit;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns a single EGL (ANGLE) display + rendering context + surface.
 * <p>
 * Lifecycle: construct -> createWindowSurface(Surface) -> makeCurrent() ->
 * (render) -> swapBuffers() -> release().
 * <p>
 * Platform/device behavior is injected through {@link EGLConfigRequest}, while
 * the native EGL calls are injected through {@link EglDriver}.
 */
public class EGLCore {
    /**
     * Supplies the ES versions to try and the config probes. The constructor, createContext and
     * getConfig read it.
     */
    @NonNull
    private final EGLConfigRequest mConfigRequest;
	private final static String TAG = "VGLKit";
	/**
	 * Caps the stored diagnostics. Messages past 32 are still logged but are not kept.
	 */
	private final static int MAX_DIAGNOSTICS = 32;
	/**
	 * Default minimum Android SDK for attempting ANGLE/Vulkan -- 36 = Android 16.
	 */
	public static final int DEFAULT_MIN_VULKAN_ANDROID_SDK = 36;
	/**
	 * When this property reads true, Vulkan is skipped whatever the SDK.
	 */
	private static final String DISABLE_VULKAN_PROPERTY =
			"debug.sharedsdk.vulkan.disable";
	/**
	 * Minimum Android SDK required to attempt ANGLE/Vulkan. Below this, Vulkan is
	 * skipped and ANGLE/OpenGLES is used.
	 */
	private final int mMinVulkanAndroidSdk;
	private final @NonNull EglDriver mDriver;
	private final int mAndroidSdk;

	/**
	 * 0 means no display. release() and finalize() both key off this handle.
	 */
	private long mEGLDisplay = 0;
	private long mEGLContext = 0;

	private long mEGLConfig = 0;

	private long mEGLSurface = 0;

	/** Deprecated: use contextVersion() instead. */
	@Deprecated
	public int contextVersion = 0;
	/** Deprecated: use activeBackend() instead. */
	@Deprecated
	public String activeBackend = "";
	/**
	 * Created lazily by makeSharedContextCurrent, sharing with the main context. 0 when absent.
	 */
	private long mSharedContext = 0;
	/**
	 * Every pbuffer made here, so releaseSharedContext can destroy them all.
	 */
	private final List<Long> mPbufferSurfaces = new ArrayList<>();
	private final List<String> mDiagnostics = new ArrayList<>();
	private String mGlVersion;
	private String mGlRenderer;
	private String mGlVendor;
	private boolean mGlInfoLogged = false;

	public boolean hasContext() {
		return mEGLContext != 0;
	}

	public int contextVersion() {
		return contextVersion;
	}

	public String activeBackend() {
		return activeBackend;
	}

	public String glVersion() {
		return mGlVersion;
	}

	public String glRenderer() {
		return mGlRenderer;
	}

	public String glVendor() {
		return mGlVendor;
	}

	public EGLCore() {
		this(EGLConfigRequest.defaults());
	}

	public EGLCore(@NonNull EGLConfigRequest request) {
		this(request, DEFAULT_MIN_VULKAN_ANDROID_SDK);
	}

	public EGLCore(@NonNull EGLConfigRequest request, int minVulkanAndroidSdk) {
		this(request, minVulkanAndroidSdk, new NativeEglDriver(), Build.VERSION.SDK_INT);
	}

	EGLCore(@NonNull EGLConfigRequest request,
			int minVulkanAndroidSdk,
			@NonNull EglDriver driver,
			int androidSdk) {
		mConfigRequest = request;
		mMinVulkanAndroidSdk = minVulkanAndroidSdk;
		mDriver = driver;
		mAndroidSdk = androidSdk;

		// Load the renderer libraries before any EGL call.
		mDriver.loadLibraries();

		// On success the display is initialized and a config chosen. Context and surface come
		// later.
		try {
			if (!initWithBackendFallback()) {
				String details = collectedDiagnostics();
				String message = details.isEmpty()
						? "ANGLE init failed: no usable render backend"
						: "ANGLE init failed: no usable render backend\n" + details;
				throw new RuntimeException(message);
			}
			final long config = getConfig();
			if (0 != config) {
				mEGLConfig = config;
			} else {
				throw new RuntimeException("Unable to find a suitable EGLConfig (ANGLE)");
			}
		} catch (final RuntimeException e) {
			// Constructor failure: the instance is unusable and will not be
			// released by the caller, so undo any eglInitialize to avoid leaking
			// the display.
			terminateDisplay();
			throw e;
		}
	}

	private void terminateDisplay() {
		if (mEGLDisplay == 0L) return;
		mDriver.eglTerminate(mEGLDisplay);
		mEGLDisplay = 0L;
	}

	/**
	 * Resolves an ANGLE EGLDisplay, trying Vulkan first and falling back to
	 * OpenGL ES, then to the default display. No context is created here;
	 * context creation is deferred to {@link #makeCurrent()}.
	 */
	private boolean initWithBackendFallback() {
		final boolean vulkanForceDisabled = mDriver.isSystemPropertyTrue(DISABLE_VULKAN_PROPERTY);
		final boolean vulkanEligibleBySdk = mAndroidSdk >= mMinVulkanAndroidSdk;

		if (vulkanForceDisabled) {
			addDiagnostic("Vulkan disabled via " + DISABLE_VULKAN_PROPERTY);
		}
		if (!vulkanEligibleBySdk) {
			addDiagnostic("Vulkan skipped: SDK " + mAndroidSdk
					+ " < min " + mMinVulkanAndroidSdk);
		}

		// Only request a Vulkan-backed display when it is neither disabled nor
		// below the SDK floor.
		if (!vulkanForceDisabled
				&& vulkanEligibleBySdk
				&& tryPlatformDisplay(VGLEglHelper.EGL_PLATFORM_ANGLE_TYPE_VULKAN, "ANGLE/Vulkan")) {
			return true;
		}
		// Reached when Vulkan was skipped or failed. The diagnostics above already say which.
		if (tryPlatformDisplay(VGLEglHelper.EGL_PLATFORM_ANGLE_TYPE_OPENGLES, "ANGLE/OpenGLES")) {
			return true;
		}
		return tryDefaultDisplay();
	}

	private boolean tryPlatformDisplay(final int platformType,
									   @NonNull final String backendName) {
		final int[] displayAttribs = {
				VGLEglHelper.EGL_PLATFORM_ANGLE_TYPE_ANGLE,
				platformType,
				EGL14.EGL_NONE
		};
		final long display = mDriver.eglGetPlatformDisplay(
				VGLEglHelper.EGL_PLATFORM_ANGLE_ANGLE, displayAttribs);
		if (display == 0L) {
			addDiagnostic(backendName + ": eglGetPlatformDisplayEXT unavailable or returned no display");
			return false;
		}
		final int[] version = new int[2];
		if (!mDriver.eglInitialize(display, version)) {
			// The error is read before eglTerminate so that call cannot replace it. mEGLDisplay is
			// set only on success, so a failed display is never terminated a second time by
			// terminateDisplay().
			final int error = mDriver.eglGetError();
			addDiagnostic(backendName + ": eglInitialize failed, eglError=0x" + Integer.toHexString(error));
			mDriver.eglTerminate(display);
			return false;
		}
		mEGLDisplay = display;
		activeBackend = backendName;
		addDiagnostic(backendName + ": initialized (EGL " + version[0] + "." + version[1] + ")");
		return true;
	}

	private boolean tryDefaultDisplay() {
		final long display = mDriver.eglGetDisplay();
		if (display == 0L) {
			addDiagnostic("ANGLE/Default: eglGetDisplay returned no display");
			return false;
		}
		final int[] version = new int[2];
		if (!mDriver.eglInitialize(display, version)) {
			final int error = mDriver.eglGetError();
			addDiagnostic("ANGLE/Default: eglInitialize failed, eglError=0x" + Integer.toHexString(error));
			mDriver.eglTerminate(display);
			return false;
		}
		mEGLDisplay = display;
		activeBackend = "ANGLE/Default";
		addDiagnostic("ANGLE/Default: initialized (EGL " + version[0] + "." + version[1] + ")");
		return true;
	}

	/**
	 * Creates the rendering context, trying the configured ES versions in
	 * order and falling back to the next one on failure.
	 */
	private boolean createContext() {
		final int[] versions = mConfigRequest.contextVersionsToTry();
		for (int i = 0; i < versions.length; i++) {
			final int esVersion = versions[i];
			final long context = mDriver.eglCreateContext(
					mEGLDisplay, mEGLConfig, 0L, contextAttribs(esVersion));
			// The error is read at once, before the next attempt can overwrite it. With versions
			// {3, 2}, a failed ES3 attempt logs "ES3 context creation failed, falling back to ES2,
			// eglError=0x...".
			final String error = "eglError=0x" + Integer.toHexString(mDriver.eglGetError());
			if (context != 0L) {
				mEGLContext = context;
				// Stores the version the driver reports, not the one requested.
				contextVersion = queryContextVersion(context);
				addDiagnostic("EGLContext created, client version " + contextVersion);
				return true;
			}
			final boolean hasNextVersion = i + 1 < versions.length;
			addDiagnostic("ES" + esVersion + " context creation failed"
					+ (hasNextVersion ? ", falling back to ES" + versions[i + 1] : "")
					+ ", " + error);
		}
		return false;
	}

	private static int[] contextAttribs(final int esVersion) {
		return new int[]{
				EGL14.EGL_CONTEXT_CLIENT_VERSION, esVersion,
				EGL14.EGL_NONE
		};
	}

	private int queryContextVersion(final long context) {
		final int[] value = new int[1];
		mDriver.eglQueryContext(mEGLDisplay, context, EGL14.EGL_CONTEXT_CLIENT_VERSION, value);
		return value[0];
	}

	/**
	 * Drops the rendering context. Any shared context derives from it, so it
	 * goes first.
	 */
	private void releaseContext() {
		destroySharedContext();
		// Unbind first so the context is not left current on this thread when destroyed.
		mDriver.eglMakeCurrent(mEGLDisplay, 0L, 0L, 0L);
		mDriver.eglDestroyContext(mEGLDisplay, mEGLContext);
		// Releases any EGL state cached for this thread.
		mDriver.eglReleaseThread();
		mEGLContext = 0;
	}

	/**
	 * Picks a config by walking the configured renderable-type and depth-size
	 * probes in order.
	 *
	 * @return EGLConfig handle, or 0 if none can be found.
	 */
	private long getConfig() {
		// Renderable type is the outer loop, so every depth is tried for one type before moving to
		// the next. The first match wins.
		for (int renderable : mConfigRequest.renderableTypeProbes) {
			for (int depth : mConfigRequest.depthSizeProbes) {
				final int[] attribs = mConfigRequest.buildAttribList(renderable, depth);
				final long config = mDriver.eglChooseConfig(mEGLDisplay, attribs);
				if (0 != config) {
					addDiagnostic("EGLConfig chosen: renderable=0x" + Integer.toHexString(renderable)
							+ " depth=" + (depth < 0 ? "unspecified" : depth));
					return config;
				}
			}
		}
		addDiagnostic("unable to find a suitable EGLConfig");
		return 0;
	}

	private void addDiagnostic(@NonNull final String message) {
		Log.d(TAG, message);
		if (mDiagnostics.size() < MAX_DIAGNOSTICS) {
			mDiagnostics.add(message);
		}
	}

	/**
	 * Queries and records the GL identification strings. Must be called once a
	 * context is current.
	 */
	private void recordGlInfoOnce() {
		// The flag is set before querying, so the strings are read once even if they come back
		// null.
		if (mGlInfoLogged) {
			return;
		}
		mGlInfoLogged = true;
		mGlVersion = mDriver.glGetString(GLES20.GL_VERSION);
		mGlRenderer = mDriver.glGetString(GLES20.GL_RENDERER);
		mGlVendor = mDriver.glGetString(GLES20.GL_VENDOR);
		addDiagnostic("GL_VERSION: " + mGlVersion);
		addDiagnostic("GL_RENDERER: " + mGlRenderer);
		addDiagnostic("GL_VENDOR: " + mGlVendor);
	}

	/**
	 * Joined with newlines. It is empty when nothing was recorded, which the constructor uses to
	 * pick its message.
	 */
	public String collectedDiagnostics() {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < mDiagnostics.size(); i++) {
			if (i > 0) {
				builder.append('\n');
			}
			builder.append(mDiagnostics.get(i));
		}
		return builder.toString();
	}

	/**
	 * A read-only view, so it also shows diagnostics added later.
	 */
	public List<String> diagnosticsList() {
		return Collections.unmodifiableList(mDiagnostics);
	}

	// --- lifecycle / accessors --------------------------------------------------------------

	/**
	 * Releases the surface and context and terminates the display.
	 * Idempotent: safe to call repeatedly and after partial initialization.
	 */
	public void release() {
		// With no display nothing was initialized. The handles are still zeroed below.
		if (mEGLDisplay != 0L) {
			// Surfaces first, then the context, then the display.
			releaseSurface();
			// The shared context and pbuffers go before the main context they share with.
			releaseSharedContext();
			releaseContext();
			terminateDisplay();
		}
		mEGLContext = 0;
		mEGLConfig = 0;
		mEGLSurface = 0;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Only warns. No EGL object is released here.
			if (mEGLDisplay != 0) {
				SentryLogcatAdapter.w(TAG, "WARNING: EglCore was not explicitly released -- state may be leaked");
			}
		} finally {
			super.finalize();
		}
	}

	public void releaseSurface() {
		if (mEGLSurface == 0) return;
		try {
			mDriver.eglDestroySurface(mEGLDisplay, mEGLSurface);
		} catch (final Exception e) {
			// The handle is cleared even when destroy throws, so it is never destroyed twice.
			SentryLogcatAdapter.w(TAG, "eglDestroySurface" + e.toString());
		}
		mEGLSurface = 0;
	}

	/**
	 * Attaches a window surface to this display.
	 * Replaces any previously attached surface.
	 */
	public boolean createWindowSurface(final Surface surface) {
		if (null == surface) return false;
		// Drop the old surface first so its handle is not overwritten.
		releaseSurface();
		final int[] surfaceAttribs = {EGL14.EGL_NONE};
		try {
			final long windowSurface = mDriver.eglCreateWindowSurface(
					mEGLDisplay, mEGLConfig, surface, surfaceAttribs);
			// Any pending EGL error throws, and the catch below turns that into false.
			checkEglError("eglCreateWindowSurface");
			if (windowSurface == 0) {
				return false;
			}
			mEGLSurface = windowSurface;
			return true;
		} catch (final Exception e) {
			SentryLogcatAdapter.e(TAG, "eglCreateWindowSurface " + e.toString());
			return false;
		}
	}

	/**
	 * Binds the rendering context to the calling thread and the window surface.
	 * <p>
	 * If making the context current fails, drops the context, creates a fresh
	 * one, and binds again.
	 */
	public MakeCurrentResult makeCurrent() {
		if (mEGLSurface == 0) {
			addDiagnostic("makeCurrent called without a surface");
			return MakeCurrentResult.FAILED;
		}
		// The context is created on the first call, once a surface exists.
		if (mEGLContext == 0 && !createContext()) {
			return MakeCurrentResult.FAILED;
		}
		if (mDriver.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
			recordGlInfoOnce();
			// The existing context was kept, so GL objects made earlier are still valid.
			return MakeCurrentResult.PRESERVED;
		}

		addDiagnostic("eglMakeCurrent failed (eglError=0x" + Integer.toHexString(mDriver.eglGetError())
				+ "); recreating context");
		// This also destroys the shared context. It is rebuilt against the new context on the next
		// makeSharedContextCurrent.
		releaseContext();
		if (!createContext()) {
			// mEGLContext is left at 0, so the next makeCurrent tries a fresh context.
			return MakeCurrentResult.FAILED;
		}
		if (mDriver.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
			recordGlInfoOnce();
			// The new context shares nothing with the destroyed one, so GL objects made before are
			// gone.
			return MakeCurrentResult.RECREATED;
		}

		addDiagnostic("context recovery failed (eglError=0x" + Integer.toHexString(mDriver.eglGetError()) + ")");
		return MakeCurrentResult.FAILED;
	}

	public int makeCurrentCode() {
		return makeCurrent().code();
	}

	/**
	 * Releases the context from the calling thread.
	 */
	public boolean makeNothingCurrent() {
		if (mDriver.eglMakeCurrent(mEGLDisplay, 0L, 0L, 0L)) {
			return true;
		}
		addDiagnostic("makeNothingCurrent failed (eglError=0x" + Integer.toHexString(mDriver.eglGetError()) + ")");
		return false;
	}

	/**
	 * Presents the rendering surface by swapping the front and back buffers.
	 */
	public boolean swapBuffers() {
		return mDriver.eglSwapBuffers(mEGLDisplay, mEGLSurface);
	}

	public int getError() {
		return mDriver.eglGetError();
	}

	public int querySurface(final int what) {
		final int[] value = new int[1];
		// value starts at 0, so 0 comes back when the driver writes nothing.
		mDriver.eglQuerySurface(mEGLDisplay, mEGLSurface, what, value);
		return value[0];
	}

	// --- pbuffer surfaces / shared contexts -------------------------------------------------

	public long createPbufferSurface(final int width, final int height) {
		final int[] surfaceAttribs = {
				EGL14.EGL_WIDTH, width,
				EGL14.EGL_HEIGHT, height,
				EGL14.EGL_NONE
		};
		final long surface = mDriver.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, surfaceAttribs);
		if (surface == 0L) {
			addDiagnostic("eglCreatePbufferSurface failed, eglError=0x" + Integer.toHexString(mDriver.eglGetError()));
			return 0;
		}
		// Tracked so releaseSharedContext destroys it. Failed creates return 0 and are not
		// tracked.
		mPbufferSurfaces.add(surface);
		return surface;
	}

	/**
	 * Binds a dedicated shared context to the calling thread and a pbuffer surface.
	 * The shared context is created lazily and cached; it shares GL objects with the main
	 * rendering context.
	 *
	 * @param pbufferSurface handle returned by {@link #createPbufferSurface(int, int)}.
	 * @return true when the shared context is current on the calling thread.
	 */
	public boolean makeSharedContextCurrent(final long pbufferSurface) {
		if (mEGLContext == 0) {
			addDiagnostic("shared context requested before the render context exists");
			return false;
		}
		if (mSharedContext == 0) {
			final long context = mDriver.eglCreateContext(
					mEGLDisplay, mEGLConfig, mEGLContext, contextAttribs(contextVersion));
			if (context == 0L) {
				addDiagnostic("shared context creation failed, eglError=0x" + Integer.toHexString(mDriver.eglGetError()));
				return false;
			}
			mSharedContext = context;
		}
		if (!mDriver.eglMakeCurrent(mEGLDisplay, pbufferSurface, pbufferSurface, mSharedContext)) {
			addDiagnostic("shared context bind failed, eglError=0x" + Integer.toHexString(mDriver.eglGetError()));
			return false;
		}
		return true;
	}

	/**
	 * Destroys the shared context and every pbuffer surface created through
	 * {@link #createPbufferSurface(int, int)}. Idempotent.
	 */
	public void releaseSharedContext() {
		destroySharedContext();
		for (long surface : mPbufferSurfaces) {
			mDriver.eglDestroySurface(mEGLDisplay, surface);
		}
		mPbufferSurfaces.clear();
	}

	private void destroySharedContext() {
		if (mSharedContext == 0) return;
		mDriver.eglDestroyContext(mEGLDisplay, mSharedContext);
		mSharedContext = 0;
	}

	private void checkEglError(final String msg) {
		final int error = mDriver.eglGetError();
		if (error != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(msg
					+ ": ANGLE EGL error: 0x" + Integer.toHexString(error));
		}
	}

}
