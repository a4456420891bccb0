/*
 * Shadows the VGLEglHelper natives: every handle comes from one counter, so the first is 0x1001
 * and none repeat or are zero. Contexts keep the ES version from attribs[1] for nEglQueryContext,
 * and window surfaces keep their frame for nEglQuerySurface, where an unknown or destroyed surface
 * reads 0 by 0. Boolean calls succeed, except nIsSystemPropertyTrue, which is always false.
 */
package com.tornevex.HouseOfFun.host;

import android.graphics.Rect;
import android.view.Surface;

import com.melravo.vglkit.VGLEglHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the renderer, a device part: ANGLE's EGL/GLESv2 and libVGLKit behind the natives of
 * com.melravo.vglkit.VGLEglHelper. A Robolectric shadow of those natives that hands out distinct non-zero handles for
 * the display, config, contexts and surfaces, and succeeds at every call (error EGL_SUCCESS), so EGLCore, WindowSurface
 * and GameRenderer run unchanged. Registered for every run in robolectric.properties.
 */
@Implements(VGLEglHelper.class)
public class Renderer {
    private static final AtomicLong handles = new AtomicLong(0x1000);
    private static final Map<Long, Integer> versions = new ConcurrentHashMap<>();
    /** The size of each window surface, as the window system gave it. */
    private static final Map<Long, Rect> frames = new ConcurrentHashMap<>();

    private static long next() { return handles.incrementAndGet(); }

    @Implementation
    protected static long nEglGetDisplay() { return next(); }
    @Implementation
    protected static long nEglGetPlatformDisplay(int platform, int[] attribs) { return next(); }
    @Implementation
    protected static boolean nEglInitialize(long display, int[] version) {
        version[0] = 1;
        version[1] = 5;
        return true;
    }
    @Implementation
    protected static boolean nEglTerminate(long display) { return true; }
    @Implementation
    protected static long nEglChooseConfig(long display, int[] attribs) { return next(); }
    @Implementation
    protected static long nEglCreateContext(long display, long config, long shareContext, int[] attribs) {
        long handle = next();
        // attribs: EGL_CONTEXT_CLIENT_VERSION, the ES version asked for, EGL_NONE.
        versions.put(handle, attribs[1]);
        return handle;
    }
    @Implementation
    protected static boolean nEglDestroyContext(long display, long context) { return true; }
    @Implementation
    protected static long nEglCreateWindowSurface(long display, long config, Surface surface, int[] attribs) {
        long handle = next();
        frames.put(handle, AndroidHost.frameOf(surface));
        return handle;
    }
    @Implementation
    protected static long nEglCreatePbufferSurface(long display, long config, int[] attribs) { return next(); }
    @Implementation
    protected static boolean nEglDestroySurface(long display, long surface) {
        frames.remove(surface);
        return true;
    }
    @Implementation
    protected static boolean nEglMakeCurrent(long display, long draw, long read, long context) { return true; }
    @Implementation
    protected static boolean nEglSwapBuffers(long display, long surface) { return true; }
    @Implementation
    protected static boolean nEglReleaseThread() { return true; }
    @Implementation
    protected static int nEglGetError() { return VGLEglHelper.EGL_SUCCESS; }
    @Implementation
    protected static boolean nEglQueryContext(long display, long context, int attribute, int[] value) {
        if (attribute == VGLEglHelper.EGL_CONTEXT_CLIENT_VERSION) value[0] = versions.getOrDefault(context, 0);
        return true;
    }
    @Implementation
    protected static boolean nEglQuerySurface(long display, long surface, int attribute, int[] value) {
        Rect frame = frames.getOrDefault(surface, new Rect());
        if (attribute == VGLEglHelper.EGL_WIDTH) value[0] = frame.width();
        if (attribute == VGLEglHelper.EGL_HEIGHT) value[0] = frame.height();
        return true;
    }
    @Implementation
    protected static int nEglSwapInterval(long display, int interval) { return 1; }
    @Implementation
    protected static boolean nIsSystemPropertyTrue(String name) { return false; }
    @Implementation
    protected static String nGlGetString(int name) {
        return name == VGLEglHelper.GL_VERSION ? "OpenGL ES 3.0 (renderer stand-in)" : "renderer stand-in";
    }
}
