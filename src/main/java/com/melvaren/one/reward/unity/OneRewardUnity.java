/*
 * Lets Unity code open and close the reward popup and receive its events. openPopup builds a
 * PopupConfig from its parameters and opens the popup on Unity's current Activity, with a callback
 * that forwards each event string to a named GameObject. Only the newest callback stays live,
 * because the previous one is disposed before each open.
 */
package com.melvaren.one.reward.unity;

import android.util.Log;

import com.melvaren.one.reward.popup.OneRewardPopup;
import com.melvaren.one.reward.popup.PopupConfig;
import com.melvaren.one.reward.popup.StringCallback;
import com.unity3d.player.UnityPlayer;

public class OneRewardUnity {

    /**
     * Callback of the latest popup, kept so the next openPopup can dispose it.
     */
    private static UnityStringCallback onDataFromPopup;

    public static void openPopup(
            float appVersion,
            String cdnUrl,
            String appKey,
            String userId,
            String sessionId,
            String currency,
            String deeplink,
            String lang,
            String popupOrientation,
            String gameObjectName,
            int overallFixedWidth,
            int overallFixedHeight,
            int overallPopupPosition,
            String localPopupUrl,
            String timestamp
    ) throws Exception {
        // Throws before any state changes when there is no Activity to start the popup from.
        if(UnityPlayer.currentActivity == null) {
            throw new Exception("UnityPlayer current activity not found.");
        }
        // The old popup finishes later and its onDestroy still sends a close event to its own
        // callback; disposing it first drops that event instead of delivering it to the
        // GameObject.
        if (onDataFromPopup != null) {
            onDataFromPopup.dispose();
        }
        onDataFromPopup = new UnityStringCallback(gameObjectName);
        OneRewardPopup.open(
                UnityPlayer.currentActivity,
                new PopupConfig(
                        appVersion,
                        cdnUrl,
                        appKey,
                        userId,
                        sessionId,
                        currency,
                        deeplink,
                        lang,
                        popupOrientation,
                        overallFixedWidth,
                        overallFixedHeight,
                        overallPopupPosition,
                        localPopupUrl,
                        timestamp
                ),
                onDataFromPopup
        );
    }

    public static void closePopup() {
        OneRewardPopup.close();
    }

    private static class UnityStringCallback implements StringCallback {

        private static final String LOG_TAG = UnityStringCallback.class.getCanonicalName();

        private String gameObjectName;

        public UnityStringCallback(String gameObjectName) {
            this.gameObjectName = gameObjectName;
        }

        @Override
        public void pass(String data) {
            Log.d(LOG_TAG, "pass (" + gameObjectName + "): " + data);
            // A disposed callback drops events without logging more.
            if (gameObjectName == null) return;
            // Calls the method OnDataFromPopup on the named GameObject with the event string.
            UnityPlayer.UnitySendMessage(gameObjectName, "OnDataFromPopup", data);
        }

        /**
         * One-way: after this, pass ignores every event.
         */
        public void dispose() {
            this.gameObjectName = null;
        }
    }
}
