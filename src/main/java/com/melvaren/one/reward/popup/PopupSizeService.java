package com.melvaren.one.reward.popup;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Sizes the popup's web view box, in pixels, for the screen it opens on.
 */
public class PopupSizeService {

    // Widest box, relative to its height, that a popup gets in landscape
    private final static float LANDSCAPE_MAX_RATIO = 16f / 9f;

    /**
     * A fixed overall size (dp, both sides positive) is kept as given, shrunk uniformly when it
     * does not fit the screen. Otherwise the popup takes the whole screen in portrait, and the
     * full height with the width limited to LANDSCAPE_MAX_RATIO in landscape.
     */
    public static PopupSize calculatePopupSize(PopupConfig config, DisplayMetrics displayMetrics, int orientation) {
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;

        int fixedWidth = (config != null) ? config.getOverallFixedWidth() : 0;
        int fixedHeight = (config != null) ? config.getOverallFixedHeight() : 0;
        if (fixedWidth > 0 && fixedHeight > 0) {
            float width = fixedWidth * displayMetrics.density;
            float height = fixedHeight * displayMetrics.density;
            float scale = Math.min(1f, Math.min(screenWidth / width, screenHeight / height));
            return new PopupSize(width * scale, height * scale);
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return new PopupSize(Math.min(screenWidth, screenHeight * LANDSCAPE_MAX_RATIO), screenHeight);
        }
        return new PopupSize(screenWidth, screenHeight);
    }
}
