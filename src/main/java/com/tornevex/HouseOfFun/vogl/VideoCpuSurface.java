package com.tornevex.HouseOfFun.vogl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.tornevex.HouseOfFun.LogH;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * VideoCpuSurface — CPU readback of a video when the zero-copy path is unavailable.
 *
 * MediaPlayer renders into a SurfaceTexture owned by an offscreen EGL (pbuffer) context that lives
 * on a thread of its own. Every frame is drawn into an RGBA framebuffer and read back with
 * glReadPixels; the GL thread then uploads the latest complete frame to the view's texture through
 * VOGLNative.uploadRgba. The GL thread's own context is never touched here.
 */
final class VideoCpuSurface {

    private static final String TAG = "VideoCpuSurface";

    // How long start() waits for the readback thread to set up its context
    private static final long START_TIMEOUT_MS = 3000;

    private static final String VERTEX_SHADER =
        "attribute vec4 aPos;\n" +
        "attribute vec4 aTex;\n" +
        "uniform mat4 uTexMatrix;\n" +
        "varying vec2 vTex;\n" +
        "void main() {\n" +
        "    gl_Position = aPos;\n" +
        "    vTex = (uTexMatrix * aTex).xy;\n" +
        "}\n";

    private static final String FRAGMENT_SHADER =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "varying vec2 vTex;\n" +
        "uniform samplerExternalOES uTex;\n" +
        "void main() {\n" +
        "    gl_FragColor = texture2D(uTex, vTex);\n" +
        "}\n";

    // Triangle strip of x, y, s, t. The top of the video lands on framebuffer row 0, so the
    // readback is top-down like the frames of the other upload paths.
    private static final float[] QUAD = {
        -1f, -1f, 0f, 1f,
         1f, -1f, 1f, 1f,
        -1f,  1f, 0f, 0f,
         1f,  1f, 1f, 0f,
    };

    private final Object m_lock = new Object();    // Guards the buffers, flags and handler below
    private ByteBuffer m_front = null;             // Latest complete frame, uploaded by uploadTo()
    private ByteBuffer m_back = null;              // Filled by the readback thread, then swapped
    private boolean m_hasFrame = false;            // A frame was read back at least once
    private boolean m_newFrame = false;            // m_front has not been uploaded yet
    private boolean m_released = false;
    private HandlerThread m_thread = null;
    private Handler m_handler = null;

    private int m_width = 0;
    private int m_height = 0;

    // Touched only on the readback thread
    private EGLDisplay m_display = null;
    private EGLContext m_context = null;
    private EGLSurface m_pbuffer = null;
    private int m_program = 0;
    private int m_oesTex = 0;
    private int m_fboTex = 0;
    private int m_fbo = 0;
    private int m_posLoc = -1;
    private int m_texLoc = -1;
    private int m_matrixLoc = -1;
    private FloatBuffer m_quad = null;
    private final float[] m_texMatrix = new float[16];
    private SurfaceTexture m_surfaceTexture = null;
    private Surface m_surface = null;

    /**
     * Sets up the readback thread and its context. Returns the Surface the producer renders to,
     * or null when EGL/GL or the SurfaceTexture is unavailable; the caller then calls release().
     */
    Surface start(int w, int h) {
        m_width = w;
        m_height = h;
        final CountDownLatch done = new CountDownLatch(1);
        try {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            synchronized (m_lock) {
                m_thread = thread;
                m_handler = handler;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!setUp()) {
                            tearDown();
                        }
                    } catch (RuntimeException | LinkageError e) {
                        LogH.e(TAG, "setup failed: " + e);
                        tearDown();
                    }
                    done.countDown();
                }
            });
            if (!done.await(START_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                LogH.e(TAG, "readback thread did not start in time");
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (RuntimeException e) {
            LogH.e(TAG, "start failed: " + e);
            return null;
        }
        // The latch orders the readback thread's writes before this read
        return m_surface;
    }

    /** Whether uploadTo() has something to do: a new frame, or a re-bind of the current one. */
    boolean needsUpload(boolean rebind) {
        synchronized (m_lock) {
            return !m_released && m_hasFrame && (m_newFrame || rebind);
        }
    }

    /** Uploads the latest frame to textureID; call on the GL thread. */
    boolean uploadTo(int textureID, boolean rebind) {
        synchronized (m_lock) {
            if (m_released || !m_hasFrame) {
                return false;
            }
            if (!m_newFrame && !rebind) {
                return true;
            }
            // Held under the lock, so the readback thread cannot swap this buffer while uploading
            if (!VOGLNative.uploadRgba(textureID, m_front, m_width, m_height)) {
                return false;
            }
            m_newFrame = false;
            return true;
        }
    }

    /** May be called from any thread; the EGL objects are freed on the readback thread. */
    void release() {
        final HandlerThread thread;
        Handler handler;
        synchronized (m_lock) {
            if (m_released) {
                return;
            }
            m_released = true;
            m_hasFrame = false;
            m_front = null;
            thread = m_thread;
            handler = m_handler;
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tearDown();
                    thread.quitSafely();
                }
            });
        } else if (thread != null) {
            thread.quitSafely();
        }
    }

    private boolean setUp() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if ((display == null) || (display == EGL14.EGL_NO_DISPLAY)
            || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            LogH.e(TAG, "no EGL display");
            return false;
        }
        m_display = display;
        int[] configAttribs = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0)
            || (count[0] <= 0) || (configs[0] == null)) {
            LogH.e(TAG, "no EGL config");
            return false;
        }
        m_context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
            new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        // Rendering goes to the framebuffer object; the pbuffer only makes the context current
        m_pbuffer = EGL14.eglCreatePbufferSurface(display, configs[0],
            new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
        if ((m_context == null) || (m_context == EGL14.EGL_NO_CONTEXT)
            || (m_pbuffer == null) || (m_pbuffer == EGL14.EGL_NO_SURFACE)
            || !EGL14.eglMakeCurrent(display, m_pbuffer, m_pbuffer, m_context)) {
            LogH.e(TAG, "EGL context unavailable: 0x" + Integer.toHexString(EGL14.eglGetError()));
            return false;
        }

        m_program = buildProgram();
        if (m_program == 0) {
            return false;
        }
        m_posLoc = GLES20.glGetAttribLocation(m_program, "aPos");
        m_texLoc = GLES20.glGetAttribLocation(m_program, "aTex");
        m_matrixLoc = GLES20.glGetUniformLocation(m_program, "uTexMatrix");

        int[] ids = new int[2];
        GLES20.glGenTextures(2, ids, 0);
        m_oesTex = ids[0];
        m_fboTex = ids[1];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_oesTex);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_fboTex);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, m_width, m_height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, ids, 0);
        m_fbo = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_fbo);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, m_fboTex, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            LogH.e(TAG, "framebuffer incomplete: 0x" + Integer.toHexString(status));
            return false;
        }

        m_quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer();
        m_quad.put(QUAD);
        ((Buffer) m_quad).position(0);
        synchronized (m_lock) {
            if (m_released) {
                return false;
            }
            m_front = ByteBuffer.allocateDirect(m_width * m_height * 4);
            m_back = ByteBuffer.allocateDirect(m_width * m_height * 4);
        }

        m_surfaceTexture = new SurfaceTexture(m_oesTex);
        m_surfaceTexture.setDefaultBufferSize(m_width, m_height);
        Handler handler;
        synchronized (m_lock) {
            handler = m_handler;
        }
        m_surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                readFrame();
            }
        }, handler);
        m_surface = new Surface(m_surfaceTexture);
        return true;
    }

    /** Latches the newest video frame and reads it back; runs on the readback thread. */
    private void readFrame() {
        ByteBuffer back;
        synchronized (m_lock) {
            if (m_released || (m_surfaceTexture == null)) {
                return;
            }
            back = m_back;
        }
        try {
            m_surfaceTexture.updateTexImage();
            m_surfaceTexture.getTransformMatrix(m_texMatrix);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_fbo);
            GLES20.glViewport(0, 0, m_width, m_height);
            GLES20.glUseProgram(m_program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_oesTex);
            GLES20.glUniformMatrix4fv(m_matrixLoc, 1, false, m_texMatrix, 0);
            ((Buffer) m_quad).position(0);
            GLES20.glVertexAttribPointer(m_posLoc, 2, GLES20.GL_FLOAT, false, 16, m_quad);
            GLES20.glEnableVertexAttribArray(m_posLoc);
            ((Buffer) m_quad).position(2);
            GLES20.glVertexAttribPointer(m_texLoc, 2, GLES20.GL_FLOAT, false, 16, m_quad);
            GLES20.glEnableVertexAttribArray(m_texLoc);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // The buffers stay at position 0: neither the readback nor uploadRgba moves it
            GLES20.glReadPixels(0, 0, m_width, m_height, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, back);
        } catch (RuntimeException e) {
            LogH.e(TAG, "frame readback failed: " + e);
            return;
        }
        synchronized (m_lock) {
            if (m_released) {
                return;
            }
            m_back = m_front;
            m_front = back;
            m_hasFrame = true;
            m_newFrame = true;
        }
    }

    /** Frees everything setUp() created; safe to run more than once, on the readback thread. */
    private void tearDown() {
        try {
            if (m_surface != null) {
                m_surface.release();
                m_surface = null;
            }
            if (m_surfaceTexture != null) {
                m_surfaceTexture.setOnFrameAvailableListener(null);
                m_surfaceTexture.release();
                m_surfaceTexture = null;
            }
            if (m_display == null) {
                return;
            }
            // GL objects exist only if the context was made current on this thread
            if (m_fbo != 0) {
                GLES20.glDeleteFramebuffers(1, new int[] { m_fbo }, 0);
                m_fbo = 0;
            }
            if ((m_oesTex != 0) || (m_fboTex != 0)) {
                GLES20.glDeleteTextures(2, new int[] { m_oesTex, m_fboTex }, 0);
                m_oesTex = 0;
                m_fboTex = 0;
            }
            if (m_program != 0) {
                GLES20.glDeleteProgram(m_program);
                m_program = 0;
            }
            EGL14.eglMakeCurrent(m_display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
            if ((m_pbuffer != null) && (m_pbuffer != EGL14.EGL_NO_SURFACE)) {
                EGL14.eglDestroySurface(m_display, m_pbuffer);
            }
            if ((m_context != null) && (m_context != EGL14.EGL_NO_CONTEXT)) {
                EGL14.eglDestroyContext(m_display, m_context);
            }
            // The display is shared with the rest of the process, so it is not terminated
            EGL14.eglReleaseThread();
        } catch (RuntimeException | LinkageError e) {
            LogH.e(TAG, "teardown failed: " + e);
        } finally {
            m_pbuffer = null;
            m_context = null;
            m_display = null;
        }
    }

    private static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static int buildProgram() {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int program = ((vs != 0) && (fs != 0)) ? GLES20.glCreateProgram() : 0;
        if (program != 0) {
            GLES20.glAttachShader(program, vs);
            GLES20.glAttachShader(program, fs);
            GLES20.glLinkProgram(program);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            if (linked[0] == 0) {
                LogH.e(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Attached shaders are freed together with the program
        if (vs != 0) {
            GLES20.glDeleteShader(vs);
        }
        if (fs != 0) {
            GLES20.glDeleteShader(fs);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            LogH.e(TAG, "glCreateShader failed");
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            LogH.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
