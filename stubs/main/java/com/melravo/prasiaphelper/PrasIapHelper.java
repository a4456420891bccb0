// Stand-in for the Pras in-app purchase helper (com.melravo.prasiaphelper), the maker's own SDK,
// which no registry serves. It carries only what Targets/PrasBilling calls. There is no Pras store
// here, so it answers unpaid: Init succeeds and reports ready, every purchase flow ends as
// cancelled by the user, and the inventory is empty. How a purchase flow ends is decided by
// sPurchaseFlow, which defaults to UNPAID; only a test may install a flow that grants a purchase.
// Purchases granted that way are owned until consumed, and inventory queries list them. Every
// answer comes later, on the main thread, as the SDK's would.
package com.melravo.prasiaphelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrasIapHelper {

    public interface PrasIapHelperCallback {
        void callback();
    }

    public interface OnPrasIabPurchaseFinishedListener {
        void onIabPurchaseFinished(PrasIabResult result, PrasPurchase info);
    }

    public interface OnPrasConsumeFinishedListener {
        void onConsumeFinished(PrasPurchase info, PrasIabResult result);
    }

    public interface PrasQueryInventoryFinishedListener {
        void onQueryInventoryFinished(PrasIabResult result, PrasInventory inventory);
    }

    public interface OnOpenDialogListener {
        void OnOpenDialogFinished(PrasIabResult result);
    }

    /** Decides how a purchase flow ends. */
    public interface PurchaseFlow {
        /** @return the purchase the store grants for sku, or null when nothing is paid */
        PrasPurchase purchase(String sku, String developerPayload);
    }

    /** Nothing is ever paid: the flow ends as cancelled by the user. */
    public static final PurchaseFlow UNPAID = new PurchaseFlow() {
        @Override
        public PrasPurchase purchase(String sku, String developerPayload) {
            return null;
        }
    };

    /** How the next purchase flows end. The app never changes it; tests may. */
    public static volatile PurchaseFlow sPurchaseFlow = UNPAID;

    public static final String ITEM_TYPE_INAPP = "INAPP";
    public static final String ITEM_TYPE_SUBS = "SUBS";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String TAG = "PrasIapHelper";

    /** Granted and not yet consumed, across helper instances, as the store account keeps them. */
    private static final List<PrasPurchase> sOwned = new ArrayList<PrasPurchase>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    private String[] mParams = null;
    private PrasIapHelperCallback mCallback = null;
    private boolean mSetupPending = false;
    private boolean mReady = false;

    /** The store here needs no connection, so the context is not kept. */
    public PrasIapHelper(Context context) {
    }

    public void EnableDebugLog() {
        mDebugLog = true;
    }

    /**
     * Sets the helper up for this user and session. The setup runs again only when a parameter
     * changes or force is true; when it completes, IsReady turns true and the callback runs on the
     * main thread.
     */
    public void Init(String uid, String sessionId, String userToken, String configUrl, String stageName,
                     String platform, String packageName, PrasIapHelperCallback callback, boolean force) {
        String[] params = new String[] { uid, sessionId, userToken, configUrl, stageName, platform, packageName };
        boolean changed = !Arrays.equals(params, mParams);
        mParams = params;
        mCallback = callback;

        if (mSetupPending || (mReady && !changed && !force)) {
            return;
        }

        logDebug("Init: setting up for uid " + uid + ", stage " + stageName + ", platform " + platform
                + ", package " + packageName);
        mReady = false;
        mSetupPending = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mSetupPending = false;
                mReady = true;
                logDebug("Setup finished");
                if (mCallback != null) {
                    mCallback.callback();
                }
            }
        });
    }

    public boolean IsReady() {
        return mReady;
    }

    public void launchPurchaseFlow(final String sku, final String developerPayload,
                                   final OnPrasIabPurchaseFinishedListener listener) {
        checkInitCalled("launchPurchaseFlow");
        logDebug("launchPurchaseFlow: " + sku);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                PrasIabResult result;
                PrasPurchase purchase = null;
                if (findOwned(sku) != null) {
                    result = new PrasIabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned");
                } else {
                    purchase = sPurchaseFlow.purchase(sku, developerPayload);
                    if (purchase == null) {
                        result = new PrasIabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled");
                    } else {
                        synchronized (sOwned) {
                            sOwned.add(purchase);
                        }
                        result = new PrasIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    }
                }
                logDebug("Purchase flow finished: " + result);
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            }
        });
    }

    public void consumeAsync(final PrasPurchase purchase, final OnPrasConsumeFinishedListener listener) {
        checkInitCalled("consumeAsync");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean removed;
                synchronized (sOwned) {
                    removed = sOwned.remove(purchase);
                }
                PrasIabResult result = removed
                        ? new PrasIabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new PrasIabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
                logDebug("Consume finished: " + result);
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /** Lists the owned purchases of itemType (ITEM_TYPE_INAPP or ITEM_TYPE_SUBS). */
    public void queryInventoryAsync(final PrasQueryInventoryFinishedListener listener, final String itemType) {
        checkInitCalled("queryInventoryAsync");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<PrasPurchase> found = new ArrayList<PrasPurchase>();
                synchronized (sOwned) {
                    for (PrasPurchase p : sOwned) {
                        if (p.getItemType() != null && p.getItemType().equalsIgnoreCase(itemType)) {
                            found.add(p);
                        }
                    }
                }
                logDebug("Inventory " + itemType + ": " + found.size() + " purchase(s)");
                if (listener != null) {
                    listener.onQueryInventoryFinished(
                            new PrasIabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful"),
                            new PrasInventory(found));
                }
            }
        });
    }

    /** No store account here, so there is no payment settings page to open. */
    public void openPaymentSettings(final OnOpenDialogListener listener) {
        checkInitCalled("openPaymentSettings");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.OnOpenDialogFinished(new PrasIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Payment settings are not available"));
                }
            }
        });
    }

    private static PrasPurchase findOwned(String sku) {
        synchronized (sOwned) {
            for (PrasPurchase p : sOwned) {
                if (p.getSku().equals(sku)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Operations posted after Init run after its setup, since both go through the main queue. */
    private void checkInitCalled(String operation) {
        if (mParams == null) {
            throw new IllegalStateException("PrasIapHelper: Init must be called before " + operation);
        }
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
