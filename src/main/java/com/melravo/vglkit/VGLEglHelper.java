/*
 * Loads the ANGLE native libraries and exposes EGL and GL entry points as static Java methods,
 * each forwarding to a private JNI native. Displays, configs, contexts and surfaces are passed
 * around as long handles, and the int constants mirror EGL and GL tokens used to build attribute
 * arrays and query names. loadLibraries has to run before any other method, because the native
 * methods cannot link until the libraries are loaded. A typical sequence is: get a display,
 * initialize it, choose a config, create a context and surface, make them current and swap.
 * Teardown destroys the surface and context, then terminates the display.
 */
package com.melravo.vglkit;

import android.util.Log;
import android.view.Surface;

public final class VGLEglHelper {

    private static final String TAG = "VGLKit";

    /**
     * Set only after all three loads return. If a loadLibrary call throws, the flag stays false
     * and a later call retries every load. It is volatile so isLoaded can read it without taking
     * the class lock.
     */
    private static volatile boolean sLibrariesLoaded = false;

    /**
     * EGL tokens for attribute arrays, which are key/value pairs ended by EGL_NONE.
     * EGL_OPENGL_ES2_BIT and EGL_WINDOW_BIT share 0x0004 but belong to different keys
     * (EGL_RENDERABLE_TYPE and EGL_SURFACE_TYPE).
     */
    public static final int EGL_SUCCESS = 0x3000;
    public static final int EGL_NONE = 0x3038;
    public static final int EGL_RENDERABLE_TYPE = 0x3040;
    public static final int EGL_SURFACE_TYPE = 0x3033;
    public static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    public static final int EGL_OPENGL_ES2_BIT = 0x0004;
    public static final int EGL_OPENGL_ES3_BIT_KHR = 0x0040;
    public static final int EGL_WINDOW_BIT = 0x0004;
    public static final int EGL_RED_SIZE = 0x3024;
    public static final int EGL_GREEN_SIZE = 0x3023;
    public static final int EGL_BLUE_SIZE = 0x3022;
    public static final int EGL_ALPHA_SIZE = 0x3021;
    public static final int EGL_DEPTH_SIZE = 0x3025;
    public static final int EGL_STENCIL_SIZE = 0x3026;
    public static final int EGL_CONFIG_ID = 0x3028;
    /**
     * Pass EGL_PLATFORM_ANGLE_ANGLE as the platform to eglGetPlatformDisplay. Put the TYPE key
     * followed by OPENGLES or VULKAN in its attribs to pick the backend.
     */
    public static final int EGL_PLATFORM_ANGLE_ANGLE = 0x3202;
    public static final int EGL_PLATFORM_ANGLE_TYPE_ANGLE = 0x3203;
    public static final int EGL_PLATFORM_ANGLE_TYPE_OPENGLES = 0x320E;
    public static final int EGL_PLATFORM_ANGLE_TYPE_VULKAN = 0x3450;
    public static final int EGL_WIDTH = 0x3057;
    public static final int EGL_HEIGHT = 0x3056;

    /**
     * Names for glGetString, which in GL needs a context current on the calling thread.
     */
    public static final int GL_VENDOR = 0x1F00;
    public static final int GL_RENDERER = 0x1F01;
    public static final int GL_VERSION = 0x1F02;

    private VGLEglHelper() {
    }

    /**
     * Synchronized with an early return so that concurrent or repeated callers load the libraries
     * once. The two ANGLE libraries are loaded before VGLKit, and the log line runs only when all
     * three succeed.
     */
    public static synchronized void loadLibraries() {
        if (sLibrariesLoaded) {
            return;
        }
        System.loadLibrary("GLESv2_angle");
        System.loadLibrary("EGL_angle");
        System.loadLibrary("VGLKit");
        sLibrariesLoaded = true;
        Log.i(TAG, "ANGLE libraries loaded (Vulkan backend)");
    }

    public static boolean isLoaded() {
        return sLibrariesLoaded;
    }

    public static long eglGetDisplay() {
        return nEglGetDisplay();
    }

    public static long eglGetPlatformDisplay(int platform, int[] attribs) {
        return nEglGetPlatformDisplay(platform, attribs);
    }

    public static boolean eglInitialize(long display, int[] version) {
        return nEglInitialize(display, version);
    }

    public static boolean eglTerminate(long display) {
        return nEglTerminate(display);
    }

    /**
     * Yields a single config handle as a long rather than filling a config array.
     */
    public static long eglChooseConfig(long display, int[] attribs) {
        return nEglChooseConfig(display, attribs);
    }

    /**
     * Attribs would usually be EGL_CONTEXT_CLIENT_VERSION, a version number, then EGL_NONE.
     */
    public static long eglCreateContext(long display, long config, long shareContext, int[] attribs) {
        return nEglCreateContext(display, config, shareContext, attribs);
    }

    public static boolean eglDestroyContext(long display, long context) {
        return nEglDestroyContext(display, context);
    }

    public static long eglCreateWindowSurface(long display, long config, Surface surface, int[] attribs) {
        return nEglCreateWindowSurface(display, config, surface, attribs);
    }

    public static long eglCreatePbufferSurface(long display, long config, int[] attribs) {
        return nEglCreatePbufferSurface(display, config, attribs);
    }

    public static boolean eglDestroySurface(long display, long surface) {
        return nEglDestroySurface(display, surface);
    }

    /**
     * Draw and read can be the same surface handle for plain window rendering.
     */
    public static boolean eglMakeCurrent(long display, long draw, long read, long context) {
        return nEglMakeCurrent(display, draw, read, context);
    }

    public static boolean eglSwapBuffers(long display, long surface) {
        return nEglSwapBuffers(display, surface);
    }

    public static boolean eglReleaseThread() {
        return nEglReleaseThread();
    }

    public static int eglGetError() {
        return nEglGetError();
    }

    public static boolean eglQueryContext(long display, long context, int attribute, int[] value) {
        return nEglQueryContext(display, context, attribute, value);
    }

    /**
     * The value array receives the queried attribute, for example EGL_WIDTH or EGL_HEIGHT.
     */
    public static boolean eglQuerySurface(long display, long surface, int attribute, int[] value) {
        return nEglQuerySurface(display, surface, attribute, value);
    }

    /**
     * The native call returns an int, so any nonzero result counts as success: 1 gives true and 0
     * gives false.
     */
    public static boolean eglSwapInterval(long display, int interval) {
        return nEglSwapInterval(display, interval) != 0;
    }

    public static boolean isSystemPropertyTrue(String name) {
        return nIsSystemPropertyTrue(name);
    }

    public static String glGetString(int name) {
        return nGlGetString(name);
    }

    /**
     * These natives link only once loadLibraries has run; calling one earlier throws
     * UnsatisfiedLinkError.
     */
    private static native long nEglGetDisplay();
    private static native long nEglGetPlatformDisplay(int platform, int[] attribs);
    private static native boolean nEglInitialize(long display, int[] version);
    private static native boolean nEglTerminate(long display);
    private static native long nEglChooseConfig(long display, int[] attribs);
    private static native long nEglCreateContext(long display, long config, long shareContext, int[] attribs);
    private static native boolean nEglDestroyContext(long display, long context);
    private static native long nEglCreateWindowSurface(long display, long config, Surface surface, int[] attribs);
    private static native long nEglCreatePbufferSurface(long display, long config, int[] attribs);
    private static native boolean nEglDestroySurface(long display, long surface);
    private static native boolean nEglMakeCurrent(long display, long draw, long read, long context);
    private static native boolean nEglSwapBuffers(long display, long surface);
    private static native boolean nEglReleaseThread();
    private static native int nEglGetError();
    private static native boolean nEglQueryContext(long display, long context, int attribute, int[] value);
    private static native boolean nEglQuerySurface(long display, long surface, int attribute, int[] value);
    private static native int nEglSwapInterval(long display, int interval);
    private static native boolean nIsSystemPropertyTrue(String name);
    private static native String nGlGetString(int name);
}
