/*
 * Production driver that forwards each EglDriver call unchanged to the matching static method of
 * VGLEglHelper, with no state, checks or error handling of its own. EGLCore's public constructors
 * install one, so every display, context and surface handle it uses passes through here.
 */
package com.melravo.vglkit;

import android.view.Surface;

/**
 * Production {@link EglDriver} that delegates to the static JNI wrappers in
 * {@link VGLEglHelper}.
 */
final class NativeEglDriver implements EglDriver {

    /**
     * EGLCore calls this first in its constructor, before any other driver call.
     */
    @Override
    public void loadLibraries() {
        VGLEglHelper.loadLibraries();
    }

    @Override
    public boolean isSystemPropertyTrue(String key) {
        return VGLEglHelper.isSystemPropertyTrue(key);
    }

    @Override
    public long eglGetDisplay() {
        return VGLEglHelper.eglGetDisplay();
    }

    /**
     * A 0 result makes EGLCore log a diagnostic and try the next backend.
     */
    @Override
    public long eglGetPlatformDisplay(int platform, int[] displayAttribs) {
        return VGLEglHelper.eglGetPlatformDisplay(platform, displayAttribs);
    }

    /**
     * EGLCore passes an int[2] here and reads major and minor from it.
     */
    @Override
    public boolean eglInitialize(long display, int[] version) {
        return VGLEglHelper.eglInitialize(display, version);
    }

    @Override
    public boolean eglTerminate(long display) {
        return VGLEglHelper.eglTerminate(display);
    }

    /**
     * EGLCore treats 0 as no match and moves on to the next probe.
     */
    @Override
    public long eglChooseConfig(long display, int[] attribList) {
        return VGLEglHelper.eglChooseConfig(display, attribList);
    }

    /**
     * EGLCore passes 0 as shareContext for the main context, and the main context for the shared
     * one.
     */
    @Override
    public long eglCreateContext(long display, long config, long shareContext, int[] attribList) {
        return VGLEglHelper.eglCreateContext(display, config, shareContext, attribList);
    }

    @Override
    public boolean eglDestroyContext(long display, long context) {
        return VGLEglHelper.eglDestroyContext(display, context);
    }

    @Override
    public long eglCreateWindowSurface(long display, long config, Surface surface, int[] attribList) {
        return VGLEglHelper.eglCreateWindowSurface(display, config, surface, attribList);
    }

    @Override
    public long eglCreatePbufferSurface(long display, long config, int[] attribList) {
        return VGLEglHelper.eglCreatePbufferSurface(display, config, attribList);
    }

    @Override
    public boolean eglDestroySurface(long display, long surface) {
        return VGLEglHelper.eglDestroySurface(display, surface);
    }

    /**
     * Passing 0 for draw, read and context unbinds; release and makeNothingCurrent do this.
     */
    @Override
    public boolean eglMakeCurrent(long display, long draw, long read, long context) {
        return VGLEglHelper.eglMakeCurrent(display, draw, read, context);
    }

    @Override
    public boolean eglSwapBuffers(long display, long surface) {
        return VGLEglHelper.eglSwapBuffers(display, surface);
    }

    @Override
    public boolean eglReleaseThread() {
        return VGLEglHelper.eglReleaseThread();
    }

    /**
     * EGLCore reads this right after the call whose failure it reports.
     */
    @Override
    public int eglGetError() {
        return VGLEglHelper.eglGetError();
    }

    @Override
    public boolean eglQueryContext(long display, long context, int attribute, int[] value) {
        return VGLEglHelper.eglQueryContext(display, context, attribute, value);
    }

    @Override
    public boolean eglQuerySurface(long display, long surface, int attribute, int[] value) {
        return VGLEglHelper.eglQuerySurface(display, surface, attribute, value);
    }

    @Override
    public String glGetString(int name) {
        return VGLEglHelper.glGetString(name);
    }
}
