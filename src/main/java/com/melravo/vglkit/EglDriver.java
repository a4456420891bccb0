package com.melravo.vglkit;

import android.view.Surface;

/**
 * Internal seam between {@link EGLCore} and the native EGL/GL calls.
 * <p>
 * This lets {@link EGLCore}'s backend-selection and fallback logic run
 * without a live EGL display or the native libraries. The production
 * implementation ({@link NativeEglDriver}) delegates straight to
 * {@link VGLEglHelper}.
 * <p>
 * Calls use raw {@code long} EGL handles.
 */
interface EglDriver {

    /**
     * Loads the native GL/EGL libraries.
     */
    void loadLibraries();

    /** @return true if the given system property is set to "true". */
    boolean isSystemPropertyTrue(String key);

    /** @return the default display handle, or 0. */
    long eglGetDisplay();

    /** @return an ANGLE platform display handle, or 0. */
    long eglGetPlatformDisplay(int platform, int[] displayAttribs);

    /** Initializes the display, filling {@code version[0..1]} with major.minor. */
    boolean eglInitialize(long display, int[] version);

    /** Terminates an initialized display. */
    boolean eglTerminate(long display);

    /** @return the first config matching {@code attribList}, or 0. */
    long eglChooseConfig(long display, int[] attribList);

    /** Creates a context, or 0 on failure. */
    long eglCreateContext(long display, long config, long shareContext, int[] attribList);

    /**
     * EGLCore ignores the result.
     */
    boolean eglDestroyContext(long display, long context);

    /** Creates a window-backed surface, or 0 on failure. */
    long eglCreateWindowSurface(long display, long config, Surface surface, int[] attribList);

    /** Creates a pbuffer-backed surface, or 0 on failure. */
    long eglCreatePbufferSurface(long display, long config, int[] attribList);

    boolean eglDestroySurface(long display, long surface);

    /**
     * EGLCore passes 0 for draw, read and context to unbind the calling thread.
     */
    boolean eglMakeCurrent(long display, long draw, long read, long context);

    /**
     * The result is returned unchanged by EGLCore.swapBuffers.
     */
    boolean eglSwapBuffers(long display, long surface);

    /** Releases EGL state cached for the calling thread. */
    boolean eglReleaseThread();

    /** @return the last EGL error code since the last call. */
    int eglGetError();

    /**
     * EGLCore reads value[0] without checking the result, relying on it starting at 0.
     */
    boolean eglQueryContext(long display, long context, int attribute, int[] value);

    /**
     * EGLCore reads value[0] without checking the result, relying on it starting at 0.
     */
    boolean eglQuerySurface(long display, long surface, int attribute, int[] value);

    /** @return a GL string (e.g. {@code GLES20.GL_VERSION}), may be null. */
    String glGetString(int name);
}
