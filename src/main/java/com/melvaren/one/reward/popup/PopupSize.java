package com.melvaren.one.reward.popup;

/**
 * Size of the popup's web view box in pixels.
 */
public class PopupSize {

    public float width;
    public float height;

    public PopupSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
