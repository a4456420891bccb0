/*
 * Declares the native callbacks and queries of the purchase flow. They cover reporting store
 * purchases, pending and cancelled ones, store-specific buy calls, external offer and app download
 * results, and the Pras user token. PrasBilling uses several of them: it reads the token when it
 * initialises its helper, and checks the token's validity before it queries inventory. It also
 * records each successful purchase with AddPurchaseToVPM before consuming it. Finally, it asks
 * nativeIsExistInPendingWithOffer whether a restored subscription should be consumed.
 */
package com.tornevex.HouseOfFun.Jni;

public class JniPurchases 
{
	public static native boolean nativePurchaseCancelled( String iStoreId);
	/**
	 * PrasBilling consumes a restored subscription only when this returns true; on false the
	 * subscription goes straight to afterBuyCoins and is left unconsumed.
	 */
	public static native boolean nativeIsExistInPendingWithOffer( String iOriginalJson, String iSignature, boolean iNeedRecalcCoins, String iSku, String iDeveloperPayload);
	public static native String nativeGetPrasUserToken();
	public static native void AddPurchaseToVPM(String iOriginalJson, String iSignature, String iDeveloperPayload);
	public static native void nativePurchasePending(String iSku, String iOrderId, String iInAppTransactionId, String iOriginalJson, String iSignature);
	public static native void nativePrasInited();
	/**
	 * Checked in PrasBilling.checkInventory; a false result drops the inventory request without
	 * saving it for later.
	 */
	public static native boolean IsPrasUserTokenValid();
	public static native void nativeCheckPending( final String iStatus ); 
	public static native void nativeUpdateUserInfo();
	public static native void nativeBuyCoins( String iOfferId, String iPurchaseInfo, boolean iNeedCheckExistInPending, String iNeedRecalcCoins, String iInAppTransactionId, boolean iIsSubscription);
	public static native void nativeBuyCoinsSamsung( String iSKU, String iItemImageURL, String iExtraParameter);
	public static native void nativeBuyCoinsPlayPhone( String iSKU, String iItemImageURL, String iExtraParameter);
	public static native void nativeBuyCoinsAmazon( String iSKU, String iExtraParameter, String iAmazonUserId, String iToken, boolean iForceCheck, String iAmazonMarketplace);
	public static native void nativeOnExternalOfferAvailabilityResult(boolean iIsAvailable, int iReason, String iAdditionalResult);
	public static native void nativeOnExternalOfferLaunchResult( int iResultCode, String iExternalOfferId);
	public static native void nativeOnExternalOfferTokenResult( String iAccessToken, int iResultCode, String iExternalOfferId);
	public static native void nativeOnExternalOfferDialogResult( int iResultCode, String iExternalOfferId);
	public static native void nativeOnAppDownloadStageEvent(int iStage, int iResultCode, String iAppPackageName);
	public static native void nativeOnAppDownloadLaunchResult( int iResultCode, String iAppPackageName);
	public static native void nativeAmazonCoinsReceived(String iTransactionId);
}
