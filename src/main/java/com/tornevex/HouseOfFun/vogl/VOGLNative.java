/*
 * Uploads frames into GL textures through native code, either by binding a HardwareBuffer to a
 * texture via an EGLImage or by passing direct ByteBuffer planes with their offsets and strides.
 * probe() writes a shared volatile state, and isZeroCopySupported() reads it. Fence handles come
 * from insertFence and can be polled; handles queued by orphanFence are freed later by
 * drainFences. probe, uploadRgba, drainFences and release catch UnsatisfiedLinkError, but
 * insertFence, fenceSignaled, destroyFence, bind and upload's native calls let it propagate.
 */
package com.tornevex.HouseOfFun.vogl;

import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.os.Build;

import com.tornevex.HouseOfFun.LogH;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * VOGLNative — JNI bridge for the GPU-side frame upload.
 *
 * AHardwareBuffer + EGLImage needs API 29, so below 29 or if the native path
 * init fails, uploads fall back to CPU readback.
 */
final class VOGLNative {

    private static final String TAG = "VOGLNative";

    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_SUPPORTED = 1;
    private static final int STATE_UNSUPPORTED = 2;

    /**
     * Volatile so a state written by probe() on one thread is seen by readers on other threads.
     */
    private static volatile int s_state = STATE_UNKNOWN;

    /**
     * Probe AHB + EGLImage support. Sets STATE_SUPPORTED if the native probe
     * succeeds, STATE_UNSUPPORTED otherwise.
     */
    static void probe() {
        // Build.VERSION_CODES.Q is API 29. Below it the native side is also marked unsupported; a
        // missing native library is only logged and the state stays UNSUPPORTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            s_state = STATE_UNSUPPORTED;
            try { nativeMarkUnsupported(); } catch (UnsatisfiedLinkError e) {
                LogH.e(TAG, "native bridge missing: " + e);
            }
            LogH.i(TAG, "zero-copy needs API 29, device is " + Build.VERSION.SDK_INT
                + ", using CPU readback");
            return;
        }
        boolean ok;
        try {
            ok = nativeProbe();
        } catch (UnsatisfiedLinkError e) {
            LogH.e(TAG, "native bridge missing: " + e);
            ok = false;
        }
        // A link error counts as a failed probe, so the state becomes UNSUPPORTED.
        s_state = ok ? STATE_SUPPORTED : STATE_UNSUPPORTED;
        if (!ok) {
            LogH.i(TAG, "zero-copy EGLImage path unavailable, using CPU readback");
        }
    }

    /**
     * STATE_UNKNOWN is not UNSUPPORTED, so on API 29+ this returns true before probe() has run.
     */
    static boolean isZeroCopySupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && s_state != STATE_UNSUPPORTED;
    }

    /** Insert a sync fence. Returns a handle (may be 0). */
    static long insertFence() {
        return nativeInsertFence();
    }

    /** Non-blocking fence poll. */
    static boolean fenceSignaled(long fence) {
        return nativeFenceSignaled(fence);
    }

    /** Destroy all queued orphaned fences; stops if the native bridge is missing. */
    public static void drainFences() {
        while (true) {
            // poll() returns null once the queue is empty, which ends the loop.
            Long f = s_orphanFences.poll();
            if (f == null) return;
            try {
                nativeDestroyFence(f);
            } catch (UnsatisfiedLinkError ignored) {
                // The handle just polled is dropped and any remaining handles stay queued.
                return;
            }
        }
    }

    /**
     * Queue a fence handle for deferred destruction (drained by drainFences).
     */
    static void orphanFence(long fence) {
        // Zero handles are skipped, since insertFence may return 0 and destroyFence ignores 0.
        if (fence != 0) s_orphanFences.add(fence);
    }
    private static final ConcurrentLinkedQueue<Long> s_orphanFences =
        new ConcurrentLinkedQueue<>();

    static void destroyFence(long fence) {
        if (fence == 0) return;
        nativeDestroyFence(fence);
    }

    /** Upload RGBA, direct buffer, tightly packed; false (CPU-readback fallback) on failure. */
    static boolean uploadRgba(int tex, ByteBuffer rgba, int width, int height) {
        // Only non-null direct buffers with positive dimensions reach native code.
        if (rgba == null || !rgba.isDirect() || width <= 0 || height <= 0) return false;
        try {
            // Offset 0, a 4-byte pixel stride and a row stride of width * 4 describe tightly
            // packed RGBA; for example, a width of 640 gives 2560 bytes per row.
            return nativeUpload(tex, rgba, 0, width, height, width * 4, 4);
        } catch (UnsatisfiedLinkError e) {
            LogH.e(TAG, "uploadRgba: " + e);
            return false;
        }
    }

    static boolean upload(int extTexId, Image image) {
        if (image == null) return false;
        try {
            // YUV_420_888 images take the three-plane path; every other format is uploaded from
            // plane 0 alone.
            if (image.getFormat() == ImageFormat.YUV_420_888) {
                return uploadYuv(extTexId, image);
            }
            Image.Plane[] planes = image.getPlanes();
            if (planes == null || planes.length == 0) return false;
            Image.Plane plane = planes[0];
            ByteBuffer buf = plane.getBuffer();
            if (buf == null || !buf.isDirect()) return false;
            // The buffer's current position is passed as the offset, so native reading starts at
            // that position rather than at index 0.
            return nativeUpload(extTexId, buf, buf.position(), image.getWidth(), image.getHeight(),
                plane.getRowStride(), plane.getPixelStride());
        } catch (IllegalStateException | UnsupportedOperationException e) {
            LogH.e(TAG, "upload failed: " + e);
            return false;
        }
    }

    /** Pass Y, U, V plane metadata to native uploadYuv. Needs direct buffers. */
    private static boolean uploadYuv(int extTexId, Image image) {
        Image.Plane[] planes = image.getPlanes();
        // Fewer than three planes cannot supply separate Y, U and V data, so the upload is
        // rejected.
        if (planes == null || planes.length < 3) return false;
        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        if (y == null || u == null || v == null
            || !y.isDirect() || !u.isDirect() || !v.isDirect()) {
            return false;
        }
        // Each plane passes its own row and pixel stride, so interleaved or padded chroma layouts
        // are described to native code as they are.
        return nativeUploadYuv(extTexId,
            y, y.position(), planes[0].getRowStride(), planes[0].getPixelStride(),
            u, u.position(), planes[1].getRowStride(), planes[1].getPixelStride(),
            v, v.position(), planes[2].getRowStride(), planes[2].getPixelStride(),
            image.getWidth(), image.getHeight()
        );
    }

    /** Bind AHB to ext texture via EGLImage; requires API 29+. */
    static boolean bind(int extTexId, HardwareBuffer hb) {
        // No UnsatisfiedLinkError handling here, unlike release.
        return nativeBind(extTexId, hb);
    }

    /** Release the native texture binding; ignores a missing native bridge. */
    static void release(int extTexId) {
        try { nativeRelease(extTexId); } catch (UnsatisfiedLinkError ignored) {}
    }

    private static native boolean nativeProbe();
    private static native void nativeMarkUnsupported();
    private static native boolean nativeUpload(
        int extTexId, ByteBuffer buf, int offset, int width, int height,
        int rowStride, int pixelStride);
    private static native boolean nativeUploadYuv(
        int extTexId,
        ByteBuffer yData, int yOffset, int yRowStride, int yPixelStride,
        ByteBuffer uData, int uOffset, int uRowStride, int uPixelStride,
        ByteBuffer vData, int vOffset, int vRowStride, int vPixelStride, int width, int height);
    private static native boolean nativeBind(int extTexId, HardwareBuffer hb);
    private static native void nativeRelease(int extTexId);
    private static native long nativeInsertFence();
    private static native boolean nativeFenceSignaled(long syncHandle);
    private static native void nativeDestroyFence(long syncHandle);

    private VOGLNative() {}
}
