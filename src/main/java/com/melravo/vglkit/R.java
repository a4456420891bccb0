package com.melravo.vglkit;

/**
 * Android resource identifiers.
 */
public final class R {
    private R() {
        // static class: no instances
    }
}
