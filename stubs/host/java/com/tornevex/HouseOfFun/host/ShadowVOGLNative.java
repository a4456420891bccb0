package com.tornevex.HouseOfFun.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the engine's GPU upload bridge (the natives of vogl.VOGLNative, in libhof), for the two calls whose
 * answer decides a video's path: the zero-copy probe answers what Engine.answer("nativeProbe", ...) set (false, as
 * on a device without the AHardwareBuffer/EGLImage path, unless set), and an RGBA frame upload is recorded as
 * "nativeUpload texture width height rowStride pixelStride" and succeeds. The other natives keep the defaults.
 */
@Implements(className = "com.tornevex.HouseOfFun.vogl.VOGLNative")
public class ShadowVOGLNative {
    @Implementation
    protected static boolean nativeProbe() { return (Boolean) Engine.call("nativeProbe", false); }

    @Implementation
    protected static boolean nativeUpload(int extTexId, ByteBuffer buf, int offset, int width, int height, int rowStride, int pixelStride) {
        return (Boolean) Engine.call("nativeUpload", true, extTexId, width, height, rowStride, pixelStride);
    }
}
