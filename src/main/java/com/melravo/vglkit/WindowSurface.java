/*
 * Binds a window Surface through an EGLCore, presents frames and tracks whether the surface is
 * usable in mValid. swapBuffers does nothing until makeCurrent succeeds. A lost context or surface
 * error during a swap clears mValid, so later swaps are skipped until makeCurrent runs again, and
 * release also clears it.
 */
package com.melravo.vglkit;

import android.opengl.EGL14;
import android.view.Surface;

import io.sentry.android.core.SentryLogcatAdapter;

public class WindowSurface {
    private final static String TAG = "VGLKit";

    private boolean mValid = false;

    protected EGLCore mEglCore;

    public WindowSurface(EGLCore eglCore) {
        mEglCore = eglCore;
    }

    /**
     * Returns whether a context existed before this call and survived it. If surface creation
     * fails, mValid is cleared and the method returns true. If the core reports RECREATED, the old
     * context is gone, so the result is false.
     */
    public boolean makeCurrent(Surface surface) {
        boolean wasCurrent = mEglCore.hasContext();
        if (!mEglCore.createWindowSurface(surface)) {
            mValid = false;
            return true;
        }

        MakeCurrentResult makeCurrentResult = mEglCore.makeCurrent();
        if (makeCurrentResult == MakeCurrentResult.FAILED) {
            mValid = false;
            throw new RuntimeException("egl::makeCurrent failed");
        }
        mValid = true;

        if (makeCurrentResult == MakeCurrentResult.RECREATED) {
            wasCurrent = false;
        }

        return wasCurrent;
    }

    public boolean isValid() {
        return mValid;
    }

    public void swapBuffers() {
        if (!isValid()) {
            return;
        }
        // Only a failed swap reads the error. EGL_SUCCESS is ignored, and codes not listed are
        // logged while the surface stays valid.
        if (!mEglCore.swapBuffers()) {
            int err = mEglCore.getError();
            switch (err) {
                case VGLEglHelper.EGL_SUCCESS:
                    break;
                case EGL14.EGL_CONTEXT_LOST:
                    mValid = false;
                    SentryLogcatAdapter.w(TAG, "egl context lost");
                    break;
                // EGL_BAD_SURFACE and a further surface error code
                case EGL14.EGL_BAD_SURFACE:
                case 12337:
                    mValid = false;
                    SentryLogcatAdapter.w(TAG, "egl bad surface");
                    break;
                default:
                    SentryLogcatAdapter.w(TAG, "eglSwapBuffers error: " + err);
                    break;
            }
        }
    }

    public void release() {
        mEglCore.releaseSurface();
        mValid = false;
    }

}
