/*
 * Holds the settings of one reward popup and moves them between an intent or saved state and a
 * page address. The Bundle constructor and toBundle mirror each other key for key, so a config
 * written by one is read back whole by the other. getWidgetUrl combines the CDN url, the optional
 * page path and most fields as query parameters into the address the popup loads. Every field is
 * final, so a config never changes after it is built.
 */
package com.melvaren.one.reward.popup;

import android.net.Uri;
import android.os.Bundle;

/**
 * What a popup shows and for whom. It travels to OneRewardPopup as intent extras and is kept in
 * the saved instance state, always under the keys below.
 */
public class PopupConfig {

    /**
     * Eight of these keys also serve as query parameter names in getWidgetUrl, so renaming one
     * changes both the bundle layout and what the page receives.
     */
    private final static String KEY_APP_VERSION = "appVersion";
    private final static String KEY_CDN_URL = "cdnUrl";
    private final static String KEY_APP_KEY = "appKey";
    private final static String KEY_USER_ID = "userId";
    private final static String KEY_SESSION_ID = "sessionId";
    private final static String KEY_CURRENCY = "currency";
    private final static String KEY_DEEPLINK = "deeplink";
    private final static String KEY_LANG = "lang";
    private final static String KEY_POPUP_ORIENTATION = "popupOrientation";
    private final static String KEY_OVERALL_FIXED_WIDTH = "overallFixedWidth";
    private final static String KEY_OVERALL_FIXED_HEIGHT = "overallFixedHeight";
    private final static String KEY_OVERALL_POPUP_POSITION = "overallPopupPosition";
    private final static String KEY_LOCAL_POPUP_URL = "localPopupUrl";
    private final static String KEY_TIMESTAMP = "timestamp";

    /**
     * Carried as a float, so in the URL it appears through String.valueOf: 1.5f gives "1.5", an
     * unset version gives "0.0".
     */
    private final float appVersion;
    private final String cdnUrl;
    private final String appKey;
    private final String userId;
    private final String sessionId;
    private final String currency;
    private final String deeplink;
    private final String lang;
    private final String popupOrientation;
    /**
     * PopupSizeService applies a fixed size only when both sides are above 0; 0, the bundle
     * default, means the screen decides.
     */
    private final int overallFixedWidth;
    private final int overallFixedHeight;
    private final int overallPopupPosition;
    private final String localPopupUrl;
    private final String timestamp;

    /**
     * Stores each argument as given with no checks; null strings are allowed and getWidgetUrl
     * leaves them out.
     */
    public PopupConfig(
            float appVersion,
            String cdnUrl,
            String appKey,
            String userId,
            String sessionId,
            String currency,
            String deeplink,
            String lang,
            String popupOrientation,
            int overallFixedWidth,
            int overallFixedHeight,
            int overallPopupPosition,
            String localPopupUrl,
            String timestamp
    ) {
        this.appVersion = appVersion;
        this.cdnUrl = cdnUrl;
        this.appKey = appKey;
        this.userId = userId;
        this.sessionId = sessionId;
        this.currency = currency;
        this.deeplink = deeplink;
        this.lang = lang;
        this.popupOrientation = popupOrientation;
        this.overallFixedWidth = overallFixedWidth;
        this.overallFixedHeight = overallFixedHeight;
        this.overallPopupPosition = overallPopupPosition;
        this.localPopupUrl = localPopupUrl;
        this.timestamp = timestamp;
    }

    /**
     * Reads what toBundle wrote. A null bundle (an intent without extras) gives an empty config.
     */
    public PopupConfig(Bundle bundle) {
        // Bundle.EMPTY lets every read below fall back to its default, 0 for numbers and null for
        // strings, instead of failing on a null bundle.
        if (bundle == null) {
            bundle = Bundle.EMPTY;
        }
        appVersion = bundle.getFloat(KEY_APP_VERSION, 0f);
        cdnUrl = bundle.getString(KEY_CDN_URL);
        appKey = bundle.getString(KEY_APP_KEY);
        userId = bundle.getString(KEY_USER_ID);
        sessionId = bundle.getString(KEY_SESSION_ID);
        currency = bundle.getString(KEY_CURRENCY);
        deeplink = bundle.getString(KEY_DEEPLINK);
        lang = bundle.getString(KEY_LANG);
        popupOrientation = bundle.getString(KEY_POPUP_ORIENTATION);
        overallFixedWidth = bundle.getInt(KEY_OVERALL_FIXED_WIDTH, 0);
        overallFixedHeight = bundle.getInt(KEY_OVERALL_FIXED_HEIGHT, 0);
        overallPopupPosition = bundle.getInt(KEY_OVERALL_POPUP_POSITION, 0);
        localPopupUrl = bundle.getString(KEY_LOCAL_POPUP_URL);
        timestamp = bundle.getString(KEY_TIMESTAMP);
    }

    /**
     * Builds a fresh bundle; the overload below lets a caller fill a bundle it already holds.
     */
    public Bundle toBundle() {
        return toBundle(new Bundle());
    }

    /** Writes every field into the given bundle and returns it. */
    public Bundle toBundle(Bundle bundle) {
        // A field added to the class must be written here and read in the Bundle constructor, or
        // it is lost on the round trip.
        bundle.putFloat(KEY_APP_VERSION, appVersion);
        bundle.putString(KEY_CDN_URL, cdnUrl);
        bundle.putString(KEY_APP_KEY, appKey);
        bundle.putString(KEY_USER_ID, userId);
        bundle.putString(KEY_SESSION_ID, sessionId);
        bundle.putString(KEY_CURRENCY, currency);
        bundle.putString(KEY_DEEPLINK, deeplink);
        bundle.putString(KEY_LANG, lang);
        bundle.putString(KEY_POPUP_ORIENTATION, popupOrientation);
        bundle.putInt(KEY_OVERALL_FIXED_WIDTH, overallFixedWidth);
        bundle.putInt(KEY_OVERALL_FIXED_HEIGHT, overallFixedHeight);
        bundle.putInt(KEY_OVERALL_POPUP_POSITION, overallPopupPosition);
        bundle.putString(KEY_LOCAL_POPUP_URL, localPopupUrl);
        bundle.putString(KEY_TIMESTAMP, timestamp);
        return bundle;
    }

    /**
     * Only these ten fields have getters; appVersion, position, localPopupUrl and timestamp leave
     * the class only through toBundle and getWidgetUrl.
     */
    public String getCdnUrl() {
        return cdnUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public String getLang() {
        return lang;
    }

    public String getPopupOrientation() {
        return popupOrientation;
    }

    public int getOverallFixedWidth() {
        return overallFixedWidth;
    }

    public int getOverallFixedHeight() {
        return overallFixedHeight;
    }

    /**
     * The page the popup loads: the CDN url (https when it names no scheme, as a bare "host/path"
     * value may), then localPopupUrl as a page under it when given, with the user, session and
     * display fields as query parameters. Null fields are left out; the timestamp keeps a cached
     * page from being reused.
     */
    public String getWidgetUrl() {
        String base = (cdnUrl != null) ? cdnUrl.trim() : "";
        if (base.startsWith("//")) {
            base = "https:" + base;
        } else if (!base.contains("://")) {
            base = "https://" + base;
        }
        if (localPopupUrl != null && !localPopupUrl.trim().isEmpty()) {
            String page = localPopupUrl.trim();
            while (page.startsWith("/")) {
                page = page.substring(1);
            }
            base = (base.endsWith("/") ? base : base + "/") + page;
        }
        // appendQueryParameter encodes each value, so spaces or ampersands in a deeplink cannot
        // break the query.
        Uri.Builder builder = Uri.parse(base).buildUpon();
        appendParameter(builder, KEY_APP_KEY, appKey);
        appendParameter(builder, KEY_USER_ID, userId);
        appendParameter(builder, KEY_SESSION_ID, sessionId);
        appendParameter(builder, KEY_CURRENCY, currency);
        appendParameter(builder, KEY_DEEPLINK, deeplink);
        appendParameter(builder, KEY_LANG, lang);
        // appVersion and position are primitives, so they are always sent, as "0.0" and "0" when
        // unset.
        appendParameter(builder, KEY_APP_VERSION, String.valueOf(appVersion));
        // These two parameter names differ from their bundle keys.
        appendParameter(builder, "orientation", popupOrientation);
        appendParameter(builder, "position", String.valueOf(overallPopupPosition));
        appendParameter(builder, KEY_TIMESTAMP, timestamp);
        return builder.build().toString();
    }

    /**
     * Only null is skipped; an empty string is still sent, as "name=".
     */
    private static void appendParameter(Uri.Builder builder, String name, String value) {
        if (value != null) {
            builder.appendQueryParameter(name, value);
        }
    }
}
