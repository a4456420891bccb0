package com.melvaren.one.reward.popup;

/**
 * Receives the data the popup sends back to its caller (page messages and the
 * "OneRewardPopupEvent.*" events).
 */
public interface StringCallback {

    void pass(String data);
}
