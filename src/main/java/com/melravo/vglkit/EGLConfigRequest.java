package com.melravo.vglkit;

import android.opengl.EGL14;
import android.opengl.EGLExt;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable description of desired EGL config requirements.
 * <p>
 * Construct via {@link Builder}. Values default to "don't care" (left out of
 * the attribute list passed to {@code eglChooseConfig}) where not specified.
 * </p>
 *
 * <h3>Negotiation</h3>
 * <p>
 * Depth size is not requested as a single value: the selector walks a
 * {@link #depthSizeProbes} cascade to claim what's achievable.
 * </p>
 */
public final class EGLConfigRequest {

    /**
     * Sentinel value meaning "no requirement for this attribute."
     * Used directly in {@link #redSize} etc.
     */
    private static final int UNSET = -1;

    final int redSize;
    final int greenSize;
    final int blueSize;
    final int alphaSize;
    final int stencilSize;
    final int[] depthSizeProbes;
    final int[] renderableTypeProbes;
    final int contextVersion;

    private EGLConfigRequest(Builder b) {
        redSize = b.redSize;
        greenSize = b.greenSize;
        blueSize = b.blueSize;
        alphaSize = b.alphaSize;
        stencilSize = b.stencilSize;
        // The arrays are shared with the builder, not copied. The builder's setters and build()
        // replace their references rather than write into them, so an already built request keeps
        // its contents.
        depthSizeProbes = b.depthSizeProbes;
        renderableTypeProbes = b.renderableTypeProbes;
        contextVersion = b.contextVersion;
    }

    /**
     * Context versions to try, in order. {@link Builder#CONTEXT_VERSION_ES2} returns a
     * single-element array; any other version returns {@code [ES3, ES2]}.
     */
    int[] contextVersionsToTry() {
        // ES3 and NEGOTIATE both take the second branch, so an ES3 request still falls back to
        // ES2. Only ES2 skips the ES3 attempt.
        if (contextVersion == Builder.CONTEXT_VERSION_ES2) return new int[]{Builder.CONTEXT_VERSION_ES2};
        return new int[]{Builder.CONTEXT_VERSION_ES3, Builder.CONTEXT_VERSION_ES2};
    }

    /** True if the caller asked for a specific red size. */
    boolean hasRedSize() { return redSize != UNSET; }

    /** True if the caller asked for a specific green size. */
    boolean hasGreenSize() { return greenSize != UNSET; }

    /** True if the caller asked for a specific blue size. */
    boolean hasBlueSize() { return blueSize != UNSET; }

    /** True if the caller asked for a specific alpha size. */
    boolean hasAlphaSize() { return alphaSize != UNSET; }

    /** True if the caller asked for a specific stencil buffer size. */
    boolean hasStencilSize() { return stencilSize != UNSET; }

    /**
     * Compose an EGL attrib list. {@code depth} is omitted if negative
     * (e.g. {@link Builder#DEPTH_UNSPECIFIED}). Always terminates with {@code EGL_NONE}.
     */
    int[] buildAttribList(int renderableTypeBit, int depth) {
        List<Integer> out = new ArrayList<>();

        // Only the exact value -1 omits an attribute. Any other value, including other negatives,
        // is passed through unchecked.
        if (hasRedSize()) { out.add(EGL14.EGL_RED_SIZE); out.add(redSize); }
        if (hasGreenSize()) { out.add(EGL14.EGL_GREEN_SIZE); out.add(greenSize); }
        if (hasBlueSize()) { out.add(EGL14.EGL_BLUE_SIZE); out.add(blueSize); }
        if (hasAlphaSize()) { out.add(EGL14.EGL_ALPHA_SIZE); out.add(alphaSize); }
        if (hasStencilSize()) { out.add(EGL14.EGL_STENCIL_SIZE); out.add(stencilSize); }
        // Any negative depth, such as DEPTH_UNSPECIFIED, drops the attribute. A depth of 0 is
        // still written.
        if (depth >= 0) {
            out.add(EGL14.EGL_DEPTH_SIZE); out.add(depth);
        }
        // The renderable type is always written and has no UNSET check. It must stay ahead of
        // EGL_NONE, because entries after the terminator are not read.
        out.add(EGL14.EGL_RENDERABLE_TYPE); out.add(renderableTypeBit);
        out.add(EGL14.EGL_NONE);

        // Convert List<Integer> to int[]
        int[] arr = new int[out.size()];
        // For defaults() with depth 24 this gives 13 ints: four colour pairs, the depth pair, the
        // renderable pair and EGL_NONE.
        for (int i = 0; i < arr.length; i++) arr[i] = out.get(i);
        return arr;
    }

    /**
     * Defaults: RGBA8888, depth probed as 24-bit, then 16-bit, then unspecified,
     * GLES3 with ES2 fallback.
     */
    public static EGLConfigRequest defaults() {
        return new Builder()
                .redSize(8)
                .greenSize(8)
                .blueSize(8)
                .alphaSize(8)
                .depthSizeProbes(24, 16, UNSET)
                .build();
    }

    /** Fluent builder for {@link EGLConfigRequest}. */
    public static final class Builder {

        /** Sentinel passed to {@link #depthSizeProbes} requesting "don't care" as the last resort. */
        public static final int DEPTH_UNSPECIFIED = -1;

        /** {@link #contextVersion(int)} value requesting GLES 3.0 with ES 2.0 fallback. */
        public static final int CONTEXT_VERSION_NEGOTIATE = 0;
        /** {@link #contextVersion(int)} value requesting GLES 2.0 only. */
        public static final int CONTEXT_VERSION_ES2 = 2;
        /** {@link #contextVersion(int)} value requesting GLES 3.0. */
        public static final int CONTEXT_VERSION_ES3 = 3;

        private int redSize = UNSET;
        private int greenSize = UNSET;
        private int blueSize = UNSET;
        private int alphaSize = UNSET;
        private int stencilSize = UNSET;
        /**
         * The default is a single probe that leaves depth out of the attribute list.
         */
        private int[] depthSizeProbes = {UNSET};
        private int[] renderableTypeProbes = {EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGL14.EGL_OPENGL_ES2_BIT};
        /**
         * This records whether the caller set the probes, so build() only replaces the default
         * list and never an explicit one.
         */
        private boolean renderableTypeProbesChosen = false;
        private int contextVersion = CONTEXT_VERSION_NEGOTIATE;

        /** Required red-channel bit depth. */
        public Builder redSize(int bits) { redSize = bits; return this; }
        /** Required green-channel bit depth. */
        public Builder greenSize(int bits) { greenSize = bits; return this; }
        /** Required blue-channel bit depth. */
        public Builder blueSize(int bits) { blueSize = bits; return this; }
        /** Required alpha-channel bit depth. */
        public Builder alphaSize(int bits) { alphaSize = bits; return this; }
        /** Required stencil buffer bit depth. */
        public Builder stencilSize(int bits) { stencilSize = bits; return this; }

        /**
         * Depth-size probe cascade. The selector tries each value in order
         * and returns the first probe that finds a matching config. Include
         * {@link #DEPTH_UNSPECIFIED} as the last fallback to drop the depth
         * requirement entirely.
         *
         * <pre>
         *   // prefer 24-bit, then 16-bit, then no depth requirement
         *   .depthSizeProbes(24, 16, EGLConfigRequest.Builder.DEPTH_UNSPECIFIED)
         * </pre>
         */
        public Builder depthSizeProbes(int... probes) {
            // Cloning keeps later writes to the caller's array out of the request. An empty array
            // is accepted here as given.
            depthSizeProbes = probes.clone();
            return this;
        }

        /**
         * Renderable-type probe list. The selector tries each EGL_RENDERABLE_TYPE bit
         * in order and returns the first match.
         *
         * <p>Default: {@code {EGL_OPENGL_ES3_BIT_KHR, EGL_OPENGL_ES2_BIT}}</p>
         */
        public Builder renderableTypeProbes(int... bits) {
            renderableTypeProbes = bits.clone();
            renderableTypeProbesChosen = true;
            return this;
        }

        /**
         * Opening context version. {@link #CONTEXT_VERSION_NEGOTIATE} (default) tries ES3
         * then ES2; {@link #CONTEXT_VERSION_ES2} opens ES2 directly skipping the ES3 probe;
         * {@link #CONTEXT_VERSION_ES3} requests ES3.
         */
        public Builder contextVersion(int version) {
            // Rejecting other values here limits contextVersionsToTry() to the three known
            // constants.
            if (version != CONTEXT_VERSION_NEGOTIATE
                    && version != CONTEXT_VERSION_ES2
                    && version != CONTEXT_VERSION_ES3) {
                throw new IllegalArgumentException("Unsupported GLES context version: " + version);
            }
            contextVersion = version;
            return this;
        }

        public EGLConfigRequest build() {
            // ES2 opening: restrict probe list to ES2 unless the caller set probes explicitly.
            if (contextVersion == CONTEXT_VERSION_ES2 && !renderableTypeProbesChosen) {
                // Without this, an ES2-only request would still probe the ES3 bit first.
                renderableTypeProbes = new int[]{EGL14.EGL_OPENGL_ES2_BIT};
            }
            return new EGLConfigRequest(this);
        }
    }
}
