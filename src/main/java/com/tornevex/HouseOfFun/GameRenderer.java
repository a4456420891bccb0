/*
 * Runs the game's rendering on a dedicated looper thread that owns the EGL context and makes the
 * native calls. Other threads create it, start it, call waitUntilReady(), then drive it only
 * through RenderHandler, whose methods post work onto this thread so native calls are not made
 * from other threads. Surface callbacks build or drop the window surface and run native init or
 * resize. doResume hooks the Choreographer, and each doFrame renders and swaps while the surface
 * is ready and not paused. sendShutdown releases EGL, stops the watcher and quits the looper,
 * which ends run().
 */
package com.tornevex.HouseOfFun;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.JniInterface;
import com.tornevex.HouseOfFun.Jni.JniSocial;
import com.tornevex.HouseOfFun.Jni.eErrorIds;
import com.tornevex.HouseOfFun.Targets.TargetsManager;
import com.melravo.vglkit.EGLConfigRequest;
import com.melravo.vglkit.EGLCore;
import com.melravo.vglkit.WindowSurface;

public class GameRenderer extends Thread implements Choreographer.FrameCallback {
    private static final String TAG = "GameRenderer";

    /**
     * Guards mReady so that run() and waitUntilReady() hand off the moment the handler exists.
     */
    private final Object mStartLock = new Object();
    private final Context context;
    private final GameSurfaceView view;
    private EGLCore mEglCore;
    private final SurfaceHolder mSurfaceHolder;
    private WindowSurface mWindowSurface;
    /**
     * Volatile because run() writes it on the render thread while getHandler() reads it from other
     * threads.
     */
    private volatile RenderHandler mHandler;
    private UiAnrWatcher uiAnrWatcher;
    /**
     * Zero means there is no previous frame yet, so the next doFrame only records its timestamp
     * and adds nothing to the fps average.
     */
    private long lastFrameTimeNanos;
    private long frameTime;
    private long frameCount;
    private boolean mReady = false;


    public GameRenderer(final SurfaceHolder surfaceHolder, final Context context, final GameSurfaceView view) {
        mSurfaceHolder = surfaceHolder;
        this.context = context;
        this.view = view;
        // The watcher is only created here; doResume starts it and doPause stops it.
        uiAnrWatcher = new UiAnrWatcher(context);
    }

    /**
     * The handler is created before mReady is set, so a caller released from waitUntilReady()
     * always gets a non-null handler from getHandler().
     */
    public void run() {
        Looper.prepare();
        mHandler = new RenderHandler(Looper.myLooper(), this);
        synchronized (mStartLock) {
            mReady = true;
            mStartLock.notify();    // signal waitUntilReady()
        }

        // Blocks until shutdown() quits this looper; only then does run() go on and clear mReady.
        Looper.loop();

        LogH.d("looper quit");
        synchronized (mStartLock) {
            mReady = false;
        }
    }

    /**
     * Waits in a loop so a spurious wakeup cannot return early. Interruptions are swallowed and
     * the wait goes on, so this returns only after run() has set mReady.
     */
    public void waitUntilReady() {
        synchronized (mStartLock) {
            {
                while (!mReady)
                    try {
                        mStartLock.wait();
                    } catch (InterruptedException ex) {
                    }
            }
        }
    }


    /**
     * Must run on the render thread, since Looper.myLooper() has to be this thread's looper. It is
     * posted through RenderHandler.sendShutdown.
     */
    private void shutdown() {
        LogH.d(TAG, "shutdown");
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        if (uiAnrWatcher != null) {
            uiAnrWatcher.shutdown();
            uiAnrWatcher = null;
        }
        Looper.myLooper().quit();
    }

    public RenderHandler getHandler() {
        return mHandler;
    }


    /**
     * Returns without doing anything unless the shared created flag is set and the holder's
     * surface is valid, so a stale post after the surface is gone does nothing.
     */
    private void surfaceCreated(final int width, final int height) {
        final Surface surface = mSurfaceHolder.getSurface();

        if (!AtomicState.surfaceCreated.get() || !surface.isValid()) {
            return;
        }

        Log.d(TAG, "prepareGl");

        // The EGL core is built only once and outlives surface destroy and recreate. Only
        // shutdown() releases it, while each created surface gets a fresh WindowSurface.
        if (mEglCore == null) {
            final EGLConfigRequest config = new EGLConfigRequest.Builder().redSize(8).greenSize(8).blueSize(8).alphaSize(8).stencilSize(8).build();
            mEglCore = new EGLCore(config, 100500);
        }
        mWindowSurface = new WindowSurface(mEglCore);
        final boolean contextKept = mWindowSurface.makeCurrent(surface);
        HOFActivity.GetVOGLManager().onSurfaceCreatedVOGL();

        // When makeCurrent reports true, the native side is not initialized again. Only the false
        // case goes on to nativeInit below.
        if (contextKept == true) {

            return;
        }
        LogH.w("start init");


        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);

        }
        catch (final RuntimeException e) {
            e.printStackTrace();
        }
        catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to locate assets, aborting...");
        }

        // Falls back to 1.5 unless both sides of the screen are known. For example, 1920x1080 gives
        // 1920/1080 ≈ 1.78.
        float aspect = 1.5f;
        if (GameSurfaceView.s_screenSize.x != 0 && GameSurfaceView.s_screenSize.y != 0)
            aspect = (float) GameSurfaceView.s_screenSize.x / GameSurfaceView.s_screenSize.y;

        try {
            // The APK source path is passed wrapped in square brackets. Screen size, aspect and
            // inches come from the static fields GameSurfaceView filled before this runs.
            JniInterface.nativeInit(
                "[" + ai.sourceDir + "]",
                HOFActivity.GetFullPath(),
                GameSurfaceView.IS_IPHONE,
                GameSurfaceView.IS_RETINA,
                TargetsManager.Get().IsAmazon(),
                mEglCore.contextVersion(),
                ((HOFActivity)context).HttRequestObj,
                aspect,
                GameSurfaceView.s_screenInches,
                Utility.getTotalRAM(),
                context.getAssets(),
                GameSurfaceView.s_screenSize.x ,
                GameSurfaceView.s_screenSize.y
            );

            Utility.SendAppsFlyerUid();

        }
        catch (final UnsatisfiedLinkError e) {
            e.printStackTrace();
            Utility.ShowAlertDialogExit("You have encountered a technical problem while downloading the application. Please delete the application and download it again.");
            return;
        }
    }

    public void sendNativeSetTRSInited() {
        JniSocial.nativeSetTRSInited();
    }
    public void nativeSetTRSInitError(final String error) {
        JniSocial.nativeSetTRSInitError(error);
    }
    public void nativeSetTRSGotStatusUp() {
        JniSocial.nativeSetTRSGotStatusUp();
    }
    public void nativeSetTRSPopupClosed() {
        JniSocial.nativeSetTRSPopupClosed();
    }
    public void nativeSetTRActivated(final boolean activated) {
        JniSocial.nativeSetTRActivated(activated);
    }

    /**
     * Ignored unless the ready flag is set and the surface is still valid. It then resizes the
     * native side with recomputed screen inches and tells the view that the device size changed.
     */
    private void surfaceChanged(final int width, final int height) {
        // XXX need a better way to validate the surface .. no garantees that it doesn't fallout of our hands
        final Surface surface = mSurfaceHolder.getSurface();
        if (!AtomicState.surfaceReady.get() || !surface.isValid()) {
            return;
        }

        LogH.d(TAG, "surfaceChanged " + width + "x" + height);

        LogH.w();
        HOFActivity.GetVOGLManager().onSurfaceChangedVOGL(width, height);

        LogH.w("onSurfaceChanged w,h: " + Integer.toString(width) + "," + Integer.toString(height));

        JniInterface.nativeResize(width, height, GameSurfaceView.updateScreenInches(context, width, height));


        if (view.view != null) {
            view.view.onDeviceSizeChanged();
            // On near-square displays, insets are asked for again, posted to the view's own
            // thread.
            if (Device.IsNearSquareDisplay()) view.view.post(view.view::requestApplyInsets);
        }
    }


    public void pressBack() {
        JniCommon.nativeOnBack();
    }

    /**
     * The popup menu opens only when the top native scene is the lobby or the game scene; in any
     * other scene the key does nothing.
     */
    public void pressMenu() {
        String topScene = JniCommon.nativeGetTopScene();
        if(topScene.equals("CLobby") || topScene.equals("CGameScene"))
        {
            JniCommon.nativeOpenPopUpMenu();
        }
    }

    public void Start() {
        LogH.w();
        JniInterface.nativeStart(HOFActivity.GetHOFActivity().resumeFromBuyCoins);
        // The flag is consumed once it has been passed to native code
        HOFActivity.GetHOFActivity().resumeFromBuyCoins = false;
    }

    public void Stop() {
        LogH.w();
        JniInterface.nativeStop();
    }

    /**
     * The arrays are passed on as they are, so a caller that posts through RenderHandler must not
     * change them before the posted call runs.
     */
    public void sendNativeTouch(int action, int count, int[] ids, int[] xCoords, int[] yCoords) {
        JniInterface.nativeTouch(action, count, ids, xCoords, yCoords);
    }

    public void sendNativeMouseMove(int x, int y) {
        // Guard the call to prevent UnsatisfiedLinkError from crashing the process.
        try {
            JniInterface.nativeMouseMove(x, y);
        } catch (UnsatisfiedLinkError e) {
            LogH.e(TAG, "nativeMouseMove unavailable: " + e.getMessage());
        }
    }

    public void sendNativeMouseWheel(float delta) {
        // Fail-safe: catch missing symbol on some native builds
        try {
            JniInterface.nativeMouseWheel(delta);
        } catch (UnsatisfiedLinkError e) {
            LogH.e(TAG, "nativeMouseWheel unavailable: " + e.getMessage());
        }
    }

    public void sendHardwareKeyboardCode(String keyboardCode) {
        JniInterface.nativeHardwareKeyboardCode(keyboardCode);
    }

    /**
     * Removing the frame callback stops the render loop. Any doFrame still pending also bails out
     * on the paused flag without reposting.
     */
    private void doPause() {


        Log.d(TAG, "onPause unhooking choreographer");

        Choreographer.getInstance().removeFrameCallback(this);

        uiAnrWatcher.stop();
        LogH.w();

        JniInterface.nativePause();
    }

    private void doResume() {
        Log.d(TAG, "onResume re-hooking choreographer");

        // Clearing the timestamp keeps the time spent paused out of the fps average.
        this.lastFrameTimeNanos = 0;

        // Called on the render thread, so this is that thread's Choreographer and doFrame runs
        // here too.
        Choreographer.getInstance().postFrameCallback(this);

        uiAnrWatcher.start();
        LogH.w();

        JniInterface.nativeResume();
    }



    /**
     * Only the window surface is released. The EGL context is detached with makeNothingCurrent but
     * kept, so a later surfaceCreated can reuse mEglCore.
     */
    private void surfaceDestroyed() {
        Log.d(TAG, "surfaceDestroyed");

        if (mWindowSurface != null) {
            mWindowSurface.release();
            mWindowSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.makeNothingCurrent();
        }

        JniInterface.nativeSurfaceDestroyed();
    }


    /**
     * Draws one frame through native code. Any RuntimeException is reported with an error id and
     * thrown again only outside production builds.
     */
    private void Render() {
        HOFActivity.GetVOGLManager().onDrawFrameVOGL();
        try {
            // When the app is flagged for destruction, one last frame is rendered, native teardown
            // is posted, and the process exits once it has run.
            if (HOFActivity.DestrApp == false) {
                try {
                    JniInterface.nativeRender();
                } catch (final UnsatisfiedLinkError e) {
                    Utility.ShowAlertDialogExit("You have encountered a technical problem while downloading the application. Please delete the application and download it again.");
                    return;
                }

                HOFActivity.GetHOFActivity().Update();
            } else {
                JniInterface.nativeRender();
                // Posted rather than run inline, so it runs only after the current doFrame returns
                // and the last frame has been swapped.
                mHandler.post(() -> {
                    if (HOFActivity.GetSurfaceView() != null) {
                        JniInterface.nativeDestroyApp();
                    }
                    HOFActivity.GetHOFActivity().finishAndRemoveTask();
                    System.exit(0);
                });
            }
        }

        catch (final RuntimeException e) {
            JniCommon.nativeReportETSErrorTyped(eErrorIds.error_1310, e.toString());
            if (!TargetsManager.Get().IsProduction())
                throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the render thread. It averages frame intervals for fps, then reposts itself unless
     * paused, and renders and swaps only when both EGL objects exist and the surface is valid and
     * ready.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        // The second check skips a timestamp that did not move forward, so no zero or negative
        // interval is counted.
        if (lastFrameTimeNanos > 0 && frameTimeNanos > lastFrameTimeNanos) {
            frameTime += frameTimeNanos - lastFrameTimeNanos;
            frameCount += 1;
            if (frameCount >= 10) {
                // After 10 intervals the average is turned into fps. For example, 10 frames at
                // 16,666,666 ns add up to 166,666,660 ns, which is 16,666,666 per frame, and 1e9 /
                // 16,666,666 gives 60. An average of 100 ms gives 10, which is raised to the floor
                // of 20.
                int fps = (int) (1000000000L / (frameTime / frameCount));
                fps = Math.max(fps, 20);
                frameCount = 0;
                frameTime = 0;
                getHandler().handleSetFps(fps);
            }
        }
        lastFrameTimeNanos = frameTimeNanos;


        if (AtomicState.paused.get()) {
            return;
        }

        // make sure the choreographer loop keeps running
        // WARNING: only post this when you know we're not quitting!

        Choreographer.getInstance().postFrameCallback(this);

        // These checks come after the repost, so the loop keeps ticking while the surface is
        // missing and picks up again once it returns.
        if (mWindowSurface == null || mEglCore == null) {
            return;
        }
        if (mWindowSurface.isValid() == false || !AtomicState.surfaceReady.get()) {
            return;
        }

        Render();

        // The swap follows Render() on the same thread and EGL context, so the frame just drawn is
        // what gets shown.
        mWindowSurface.swapBuffers();

    }

    /**
     * Bound to the render thread's looper. Each send or forward method posts the matching
     * GameRenderer call, so the calls run one at a time in the order they were posted.
     */
    public static class RenderHandler extends Handler {
        private final GameRenderer renderThread;

        public RenderHandler(Looper myLooper, GameRenderer renderThread) {
            super(myLooper);
            this.renderThread = renderThread;
        }

        public void sendSurfaceCreated(final int width, final int height) {
            post(() -> renderThread.surfaceCreated(width, height));
        }

        public void sendSurfaceChanged(final int width, final int height) {
            post(() -> renderThread.surfaceChanged(width, height));
        }


        public void start() {
            post(renderThread::Start);
        }

        public void stop() {
            post(renderThread::Stop);
        }

        public void pressBack() {
            post(renderThread::pressBack);
        }
        public void pressMenu() {
            post(renderThread::pressMenu);
        }

        public void sendSurfaceDestroyed() {
            post(renderThread::surfaceDestroyed);
        }

        public void sendNativeSetTRSInited() {
            post(renderThread::sendNativeSetTRSInited);
        }
        public void nativeSetTRSInitError(String error) {
            post(() -> { renderThread.nativeSetTRSInitError(error); });
        }
        public void nativeSetTRSPopupClosed() {
            post(renderThread::nativeSetTRSPopupClosed);
        }
        public void nativeSetTRActivated(boolean activated) {
            post(() -> { renderThread.nativeSetTRActivated(activated); });
        }
        public void nativeSetTRSGotStatusUp() {
            post(renderThread::nativeSetTRSGotStatusUp);
        }

        public void sendDoPause() {
            post(renderThread::doPause);
        }

        public void sendNativeTouch(int action, int count, int[] ids, int[] xCoords, int[] yCoords) {
            post(() -> renderThread.sendNativeTouch(action, count, ids, xCoords, yCoords));
        }

        public void sendNativeMouseMove(int x, int y) {
            post(() -> renderThread.sendNativeMouseMove(x, y));
        }

        public void sendNativeMouseWheel(float delta) {
            post(() -> renderThread.sendNativeMouseWheel(delta));
        }
        public void sendHardwareKeyboardCode(String keyboardCode) {
            post(() -> renderThread.sendHardwareKeyboardCode(keyboardCode));
        }

        public void sendDoResume() {
            post(renderThread::doResume);
        }

        /**
         * Any work posted before this still runs first. Work posted after the looper quits is not
         * run.
         */
        public void sendShutdown() {
            post(renderThread::shutdown);
        }

        public void sendActionDown(float x, float y) {

        }

        public void sendActionMove(float x, float y) {

        }

        public void sendActionUp(float x, float y) {

        }

        public void handleSetFps(int fps) {


        }

        public void sendNativeInitApp(Context applicationContext, AssetManager assets, String apkPath, String assetPath, String deviceID, String locale, int timezoneOffset) {

        }

    }
}
