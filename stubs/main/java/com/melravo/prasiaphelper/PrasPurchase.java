// Stand-in for the Pras in-app purchase helper (com.melravo.prasiaphelper), the maker's own SDK,
// which no registry serves. One purchase as the store reports it: the purchase JSON, its
// signature and its item type.
package com.melravo.prasiaphelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PrasPurchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;

    /**
     * @param itemType PrasIapHelper.ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
     * @param jsonPurchaseInfo the store's purchase JSON; "productId" and "developerPayload" are read
     *                         from it
     */
    public PrasPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.optString("productId");
        mDeveloperPayload = json.optString("developerPayload");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public boolean isSubscription() {
        return PrasIapHelper.ITEM_TYPE_SUBS.equalsIgnoreCase(mItemType);
    }

    @Override
    public String toString() {
        return "PrasPurchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
