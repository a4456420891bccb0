package com.tornevex.HouseOfFun.host;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Looper;
import android.os.Handler;
import android.view.Choreographer;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.tornevex.HouseOfFun.GameSurfaceView;
import com.tornevex.HouseOfFun.HOFActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Host-side stand-in for the parts of an Android device that Robolectric leaves out: a mounted external storage, the
 * device keystore (AndroidKeyStoreProvider), the manifest's install-time permissions granted, the
 * manifest's content providers installed at process start (as Android does before any component runs), the launcher
 * starting the MAIN/LAUNCHER activity, and the window system and display: once the window is resumed and laid out a
 * SurfaceView gets a surface of its size (SurfaceHolder callbacks created, then changed) and may lose it (destroyed),
 * the soft keyboard covers part of the window, and the game's render thread runs once per display frame (frame()), as
 * vsync paces it on a device.
 */
public final class AndroidHost {
    private AndroidHost() {}

    /** The size of each surface the window system handed out. */
    private static final Map<Surface, Rect> frames = Collections.synchronizedMap(new WeakHashMap<>());
    private static Looper renderLooper;
    /** The platform's runtime ("dangerous") permissions among those an app of this kind asks for. */
    private static final List<String> RUNTIME_PERMISSIONS = java.util.Arrays.asList(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    private static int keyboardHeight;

    /** What Android does when the app's process starts. */
    public static void startProcess() throws Exception {
        Engine.reset();
        keyboardHeight = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidKeyStoreProvider.install();
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The manifest's install-time permissions are granted when the app is installed; runtime ones wait for the user.
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String permission : requested == null ? new String[0] : requested) {
            if (!RUNTIME_PERMISSIONS.contains(permission)) Shadows.shadowOf((android.app.Application) app).grantPermissions(permission);
        }
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return;
        for (ProviderInfo info : providers) {
            Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(android.content.ContentProvider.class), info.authority);
        }
    }

    /** The launcher's intent for the app's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Starts the process and launches the game's activity to resumed, as a tap on its icon does; the resumed, laid-out
     * window's SurfaceViews then get their surfaces and the game draws its first frames.
     */
    public static ActivityController<HOFActivity> launch(Intent intent) throws Exception {
        startProcess();
        GameSurfaceView before = HOFActivity.GetSurfaceView();
        ActivityController<HOFActivity> controller = Robolectric.buildActivity(HOFActivity.class, intent).create();
        // The render thread made in onCreate runs per display frame from now on.
        renderLooper = null;
        GameSurfaceView game = HOFActivity.GetSurfaceView();
        if (game != null && game != before) game.send(handler -> renderLooper = handler.getLooper());
        if (renderLooper != null && renderLooper.getThread().isAlive()) ShadowLooper.pauseLooper(renderLooper);
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        frame();
        showSurfaces(controller.get().getWindow().getDecorView());
        for (int i = 0; i < 3; i++) frame();
        return controller;
    }

    /**
     * One display frame: the main thread's due work, then the work queued on the game's render thread and its next
     * Choreographer frame (each vsync moves the clock on by a frame), then what that posted back to the main thread.
     * Work the app posts to the render thread runs here, as the thread runs only when the host gives it a frame.
     */
    public static void frame() {
        ShadowLooper.idleMainLooper();
        if (renderLooper != null && renderLooper.getThread().isAlive()) {
            AtomicBoolean framed = new AtomicBoolean();
            new Handler(renderLooper).post(() -> Choreographer.getInstance().postFrameCallback(time -> framed.set(true)));
            ShadowLooper render = Shadow.extract(renderLooper);
            while (!framed.get() && !render.isIdle()) render.runOneTask();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The window system makes the surface of every SurfaceView under root: callbacks created, then changed. */
    public static void showSurfaces(View root) {
        for (WindowHolder holder : holders(root, new ArrayList<>())) {
            holder.frame.set(0, 0, holder.view.getWidth(), holder.view.getHeight());
            holder.surface = ImageReader.newInstance(Math.max(1, holder.frame.width()), Math.max(1, holder.frame.height()), PixelFormat.RGBA_8888, 2).getSurface();
            frames.put(holder.surface, holder.frame);
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, holder.frame.width(), holder.frame.height());
        }
    }

    /** The window system takes the surfaces back (window hidden): callbacks destroyed, surfaces released. */
    public static void hideSurfaces(View root) {
        for (WindowHolder holder : holders(root, new ArrayList<>())) {
            if (holder.surface == null || !holder.surface.isValid()) continue;
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
            holder.surface.release();
        }
    }

    /**
     * The window system shows the soft keyboard over the window (height in pixels; 0 hides it): the window's visible
     * frame (ShadowKeyboardDisplay) loses that height, then a layout pass tells the view tree. The display and the window
     * keep their size, as with the game's adjustPan.
     */
    public static void softKeyboard(View root, int height) {
        keyboardHeight = height;
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /** The size of a surface the window system handed out (empty for any other). */
    static Rect frameOf(Surface surface) {
        Rect frame = surface == null ? null : frames.get(surface);
        return frame != null ? frame : new Rect();
    }

    private static List<WindowHolder> holders(View view, List<WindowHolder> out) {
        if (view instanceof SurfaceView) out.add((WindowHolder) ((SurfaceView) view).getHolder());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) holders(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** A SurfaceView's holder whose surface and frame the window system sets. */
    public static final class WindowHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        final SurfaceView view;
        final Rect frame = new Rect();
        volatile Surface surface;

        WindowHolder(SurfaceView view) { this.view = view; }

        @Override
        public Surface getSurface() { return surface; }

        @Override
        public Rect getSurfaceFrame() { return frame; }
    }

    /**
     * Robolectric's views give the display's rectangle (Display.getRectSize) as their window's visible frame: that
     * rectangle here is less the soft keyboard, while the display's size (Display.getSize) stays.
     */
    @Implements(Display.class)
    public static class ShadowKeyboardDisplay extends ShadowDisplay {
        @RealObject
        private Display realDisplay;

        @Implementation
        protected void getRectSize(Rect outRect) {
            Shadow.directlyOn(realDisplay, Display.class, "getRectSize", ReflectionHelpers.ClassParameter.from(Rect.class, outRect));
            outRect.bottom -= keyboardHeight;
        }
    }

    /** Robolectric's SurfaceView with the window system's holder. Registered in robolectric.properties. */
    @Implements(SurfaceView.class)
    public static class ShadowWindowSurfaceView extends ShadowSurfaceView {
        @RealObject
        private SurfaceView realView;
        private WindowHolder holder;

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            if (holder == null) holder = new WindowHolder(realView);
            return holder;
        }
    }
}
