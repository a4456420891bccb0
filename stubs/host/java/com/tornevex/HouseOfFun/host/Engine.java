package com.tornevex.HouseOfFun.host;

import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.JniInterface;
import com.tornevex.HouseOfFun.Jni.JniNetwork;
import com.tornevex.HouseOfFun.Jni.JniPurchases;
import com.tornevex.HouseOfFun.Jni.eErrorIds;
import com.tornevex.HouseOfFun.Jni.JniSocial;
import com.tornevex.HouseOfFun.vogl.VOGLManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game engine (libhof.so), which is not part of this repository: Robolectric shadows of every engine
 * entry point the Java code calls. Each call is recorded as its name and arguments (e.g. "nativeResize 1080 1920"),
 * and one that returns a value answers what answer() set for it, or the engine's idle default: the lobby as its top
 * scene, the type's default otherwise. Registered for every run in robolectric.properties.
 */
public final class Engine {
    private static final List<String> calls = new ArrayList<>();
    private static final Map<String, Object> answers = new HashMap<>();

    private Engine() {}

    public static synchronized void reset() {
        calls.clear();
        answers.clear();
        answers.put("nativeGetTopScene", "CLobby");
    }

    static { reset(); }

    /** What the engine answers to a call of that name from now on. */
    public static synchronized void answer(String name, Object value) { answers.put(name, value); }

    /** Every recorded call, in order. */
    public static synchronized List<String> all() { return new ArrayList<>(calls); }

    /** The recorded calls of that method, each with its arguments. */
    public static synchronized List<String> calls(String name) {
        List<String> out = new ArrayList<>();
        for (String c : calls) {
            if (c.equals(name) || c.startsWith(name + " ")) out.add(c);
        }
        return out;
    }

    public static int count(String name) { return calls(name).size(); }

    static synchronized void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) {
            sb.append(' ').append(a instanceof int[] ? Arrays.toString((int[]) a) : String.valueOf(a));
        }
        calls.add(sb.toString());
    }

    static synchronized Object call(String name, Object fallback, Object... args) {
        record(name, args);
        return answers.containsKey(name) ? answers.get(name) : fallback;
    }

    @Implements(JniInterface.class)
    public static class ShadowJniInterface {
        @Implementation
        protected static void nativeStart(boolean is_following_login_session) { record("nativeStart", is_following_login_session); }
        @Implementation
        protected static void nativeStop() { record("nativeStop"); }
        @Implementation
        protected static void nativeResize(int iWidth, int iHeight, float iDensity) { record("nativeResize", iWidth, iHeight, iDensity); }
        @Implementation
        protected static void nativeSurfaceDestroyed() { record("nativeSurfaceDestroyed"); }
        @Implementation
        protected static void nativeInit(String iDocFolder, String iGameFolder, boolean isDebugMode, boolean isTestDevice, boolean iIsTablet, int iOSversion, com.tornevex.HouseOfFun.Requests.HttpRequests iHttpRequestsObj, float iDensity, float iScaledDensity, float iRealDPI, android.content.res.AssetManager assetManager, int iWidth, int iHeight) { record("nativeInit", iDocFolder, iGameFolder, isDebugMode, isTestDevice, iIsTablet, iOSversion, iHttpRequestsObj, iDensity, iScaledDensity, iRealDPI, assetManager, iWidth, iHeight); }
        @Implementation
        protected static void nativeDestroyApp() { record("nativeDestroyApp"); }
        @Implementation
        protected static void nativeResume() { record("nativeResume"); }
        @Implementation
        protected static void nativePause() { record("nativePause"); }
        @Implementation
        protected static void nativeMouseWheel(float iVerticalAxis) { record("nativeMouseWheel", iVerticalAxis); }
        @Implementation
        protected static void nativeMouseMove(int iX, int iY) { record("nativeMouseMove", iX, iY); }
        @Implementation
        protected static void nativeFocusChanged(boolean iHasFocus) { record("nativeFocusChanged", iHasFocus); }
        @Implementation
        protected static void nativeOnLowMemory() { record("nativeOnLowMemory"); }
        @Implementation
        protected static void nativeRender() { record("nativeRender"); }
        @Implementation
        protected static void nativeTouch(int iAction, int iPointerCount, int[] iPointerIds, int[] iX, int[] iY) { record("nativeTouch", iAction, iPointerCount, iPointerIds, iX, iY); }
        @Implementation
        protected static void EnablePCMode() { record("EnablePCMode"); }
        @Implementation
        protected static void EnableGooglePlayPCMode() { record("EnableGooglePlayPCMode"); }
        @Implementation
        protected static void nativeHardwareKeyboardCode(String iKey) { record("nativeHardwareKeyboardCode", iKey); }
        @Implementation
        protected static boolean GetIsPC() { return (Boolean) call("GetIsPC", false); }
        @Implementation
        protected static boolean GetShiftedVertically() { return (Boolean) call("GetShiftedVertically", false); }
        @Implementation
        protected static boolean GetShiftedHorizontally() { return (Boolean) call("GetShiftedHorizontally", false); }
        @Implementation
        protected static int GetCalculatedScreenWidth() { return ((Integer) call("GetCalculatedScreenWidth", 0)); }
        @Implementation
        protected static void nativeSendAndroid17MemoryETS(int iDeviceRam, String iRamType) { record("nativeSendAndroid17MemoryETS", iDeviceRam, iRamType); }
    }

    @Implements(JniCommon.class)
    public static class ShadowJniCommon {
        @Implementation
        protected static void nativeReportETSErrorTyped(eErrorIds iErrorId, String iErrorText) { record("nativeReportETSErrorTyped", iErrorId, iErrorText); }
        @Implementation
        protected static void nativeReportETSErrorSeverityTyped(eErrorIds iErrorId, String iErrorText) { record("nativeReportETSErrorSeverityTyped", iErrorId, iErrorText); }
        @Implementation
        protected static void nativeOnBack() { record("nativeOnBack"); }
        @Implementation
        protected static boolean nativeOpenPopUpMenu() { return (Boolean) call("nativeOpenPopUpMenu", false); }
        @Implementation
        protected static void OnKeyboardAction(float iKeyboardAction, float iHasEditBox) { record("OnKeyboardAction", iKeyboardAction, iHasEditBox); }
        @Implementation
        protected static void nativeSendLogMessage(String iMessage) { record("nativeSendLogMessage", iMessage); }
        @Implementation
        protected static double nativeGetUID() { return ((Double) call("nativeGetUID", (double) 0)); }
        @Implementation
        protected static void nativeSendAppsFlyerUID(String iUID) { record("nativeSendAppsFlyerUID", iUID); }
        @Implementation
        protected static String nativeGetPrasStageName() { return (String) call("nativeGetPrasStageName", null); }
        @Implementation
        protected static String nativeGetPrasConfigURL() { return (String) call("nativeGetPrasConfigURL", null); }
        @Implementation
        protected static void nativeSetStoreFront(String iStoreFront) { record("nativeSetStoreFront", iStoreFront); }
        @Implementation
        protected static void onOpenPaymentSettingsResponse(int iResponse) { record("onOpenPaymentSettingsResponse", iResponse); }
        @Implementation
        protected static void SetAgeVerified(boolean iAgeVerified) { record("SetAgeVerified", iAgeVerified); }
        @Implementation
        protected static boolean nativeIsLandscapeOrientation() { return (Boolean) call("nativeIsLandscapeOrientation", false); }
        @Implementation
        protected static boolean isVirtualKeyboardShown() { return (Boolean) call("isVirtualKeyboardShown", false); }
        @Implementation
        protected static int nativeGetServiceTimeoutMilliseconds() { return ((Integer) call("nativeGetServiceTimeoutMilliseconds", 0)); }
        @Implementation
        protected static void setOrientation(int orientation) { record("setOrientation", orientation); }
        @Implementation
        protected static void afterUpdateOrientation() { record("afterUpdateOrientation"); }
        @Implementation
        protected static void SetLinearAcceleration(float x, float y, float z) { record("SetLinearAcceleration", x, y, z); }
        @Implementation
        protected static void nativeCheckConnection() { record("nativeCheckConnection"); }
        @Implementation
        protected static void nativeGetDeviceToken(String iDeviceId) { record("nativeGetDeviceToken", iDeviceId); }
        @Implementation
        protected static void nativeSetPrasPlatform(boolean iPlatform) { record("nativeSetPrasPlatform", iPlatform); }
        @Implementation
        protected static void nativeSetPlayphonePlatform() { record("nativeSetPlayphonePlatform"); }
        @Implementation
        protected static void nativeSetSamsungPlatform() { record("nativeSetSamsungPlatform"); }
        @Implementation
        protected static boolean nativeWasInstallInfoProcessed() { return (Boolean) call("nativeWasInstallInfoProcessed", false); }
        @Implementation
        protected static void nativeSetInstallInfo(String iInstallInfoJson) { record("nativeSetInstallInfo", iInstallInfoJson); }
        @Implementation
        protected static void nativeSetIAttributionInfo(String iAttrInfo) { record("nativeSetIAttributionInfo", iAttrInfo); }
        @Implementation
        protected static void onWebViewMessage(int iType, String iNotification) { record("onWebViewMessage", iType, iNotification); }
        @Implementation
        protected static void onWebViewInputFocused(String iEditBoxUUID) { record("onWebViewInputFocused", iEditBoxUUID); }
        @Implementation
        protected static void onCheckUpdateResponse(boolean iError) { record("onCheckUpdateResponse", iError); }
        @Implementation
        protected static void onPreloadUpdateResponse(int iReadyToUpdate) { record("onPreloadUpdateResponse", iReadyToUpdate); }
        @Implementation
        protected static void onPerformUpdateResponse(int iSuccess) { record("onPerformUpdateResponse", iSuccess); }
        @Implementation
        protected static void onWebViewOpenFailed(int iErrorType) { record("onWebViewOpenFailed", iErrorType); }
        @Implementation
        protected static void sslError() { record("sslError"); }
        @Implementation
        protected static void SetWebViewURL(String iWebUrl) { record("SetWebViewURL", iWebUrl); }
        @Implementation
        protected static void SetVideoAspectRatio(int iVideoId, float ioVideoAspectRatio) { record("SetVideoAspectRatio", iVideoId, ioVideoAspectRatio); }
        @Implementation
        protected static void notifyVideoStarted(int iVideoId) { record("notifyVideoStarted", iVideoId); }
        @Implementation
        protected static void notifyVideoError(int iVideoId) { record("notifyVideoError", iVideoId); }
        @Implementation
        protected static void notifyVideoEnded(int videoId) { record("notifyVideoEnded", videoId); }
        @Implementation
        protected static void setNotchOfsetts(int iNotchWidth, int iLeftOfcets, int iRightOfsetts, int iNotchHeight) { record("setNotchOfsetts", iNotchWidth, iLeftOfcets, iRightOfsetts, iNotchHeight); }
        @Implementation
        protected static float nativeGetFps() { return ((Float) call("nativeGetFps", (float) 0)); }
        @Implementation
        protected static void SetAgeRangeStatus(String iAgeRangeStatusJson) { record("SetAgeRangeStatus", iAgeRangeStatusJson); }
        @Implementation
        protected static String nativeGetSessionID() { return (String) call("nativeGetSessionID", null); }
        @Implementation
        protected static boolean nativeIsProductionEnvironment() { return (Boolean) call("nativeIsProductionEnvironment", false); }
        @Implementation
        protected static boolean nativeIsAdWordsReportEnabled() { return (Boolean) call("nativeIsAdWordsReportEnabled", false); }
        @Implementation
        protected static void nativeSetParallaxOffset(double iXOffset, double iYOffset) { record("nativeSetParallaxOffset", iXOffset, iYOffset); }
        @Implementation
        protected static void nativeEnableGameCircle() { record("nativeEnableGameCircle"); }
        @Implementation
        protected static String nativeGetTopScene() { return (String) call("nativeGetTopScene", null); }
    }

    @Implements(JniSocial.class)
    public static class ShadowJniSocial {
        @Implementation
        protected static String nativeGetFacebookAppId() { return (String) call("nativeGetFacebookAppId", null); }
        @Implementation
        protected static String nativeGetFbOpengraphns() { return (String) call("nativeGetFbOpengraphns", null); }
        @Implementation
        protected static String nativeGetFBPermissions() { return (String) call("nativeGetFBPermissions", null); }
        @Implementation
        protected static boolean nativeIsExplicitlyShared() { return (Boolean) call("nativeIsExplicitlyShared", false); }
        @Implementation
        protected static void nativeOnGooglePlayTokenReceived(String iToken, String iPlayerId) { record("nativeOnGooglePlayTokenReceived", iToken, iPlayerId); }
        @Implementation
        protected static void nativeOnGooglePlaySignInResult(boolean iIsSignedIn) { record("nativeOnGooglePlaySignInResult", iIsSignedIn); }
        @Implementation
        protected static void nativeOnGooglePlayPlayerIdReceived(String iPlayerId) { record("nativeOnGooglePlayPlayerIdReceived", iPlayerId); }
        @Implementation
        protected static void nativeClaimPushFromPSF(String iData) { record("nativeClaimPushFromPSF", iData); }
        @Implementation
        protected static void nativeClaimGiftFromNotification(String iId) { record("nativeClaimGiftFromNotification", iId); }
        @Implementation
        protected static void nativeClaimDeepLinkJson(String iJson) { record("nativeClaimDeepLinkJson", iJson); }
        @Implementation
        protected static void nativeLaunchByUrl(String iData) { record("nativeLaunchByUrl", iData); }
        @Implementation
        protected static void nativeSetDeclinedPermission(String iPermission) { record("nativeSetDeclinedPermission", iPermission); }
        @Implementation
        protected static void nativeParseDefferedFBLink(String iUrl) { record("nativeParseDefferedFBLink", iUrl); }
        @Implementation
        protected static void nativeApprovePermissionResult(boolean iHasError, String iPermissions) { record("nativeApprovePermissionResult", iHasError, iPermissions); }
        @Implementation
        protected static void nativeDeclinedPermissionReceived() { record("nativeDeclinedPermissionReceived"); }
        @Implementation
        protected static void nativeOnMetadataLoadedFromCloud(String iMetadata) { record("nativeOnMetadataLoadedFromCloud", iMetadata); }
        @Implementation
        protected static void nativeSetTRSInited() { record("nativeSetTRSInited"); }
        @Implementation
        protected static void nativeSetTRSGotStatusUp() { record("nativeSetTRSGotStatusUp"); }
        @Implementation
        protected static void nativeSetTRSInitError(String iErrorCode) { record("nativeSetTRSInitError", iErrorCode); }
        @Implementation
        protected static void nativeSetTRActivated(boolean iSuccess) { record("nativeSetTRActivated", iSuccess); }
        @Implementation
        protected static void nativeSetTRSPopupClosed() { record("nativeSetTRSPopupClosed"); }
        @Implementation
        protected static void nativeClaimGiftFromNotificationOnStart(String iExtraData) { record("nativeClaimGiftFromNotificationOnStart", iExtraData); }
        @Implementation
        protected static void nativeOnAchievementsStatusLoaded(String iStatusString) { record("nativeOnAchievementsStatusLoaded", iStatusString); }
    }

    @Implements(JniPurchases.class)
    public static class ShadowJniPurchases {
        @Implementation
        protected static boolean nativePurchaseCancelled(String iStoreId) { return (Boolean) call("nativePurchaseCancelled", false, iStoreId); }
        @Implementation
        protected static boolean nativeIsExistInPendingWithOffer(String iOriginalJson, String iSignature, boolean iNeedRecalcCoins, String iSku, String iDeveloperPayload) { return (Boolean) call("nativeIsExistInPendingWithOffer", false, iOriginalJson, iSignature, iNeedRecalcCoins, iSku, iDeveloperPayload); }
        @Implementation
        protected static String nativeGetPrasUserToken() { return (String) call("nativeGetPrasUserToken", null); }
        @Implementation
        protected static void AddPurchaseToVPM(String iOriginalJson, String iSignature, String iDeveloperPayload) { record("AddPurchaseToVPM", iOriginalJson, iSignature, iDeveloperPayload); }
        @Implementation
        protected static void nativePurchasePending(String iSku, String iOrderId, String iInAppTransactionId, String iOriginalJson, String iSignature) { record("nativePurchasePending", iSku, iOrderId, iInAppTransactionId, iOriginalJson, iSignature); }
        @Implementation
        protected static void nativePrasInited() { record("nativePrasInited"); }
        @Implementation
        protected static boolean IsPrasUserTokenValid() { return (Boolean) call("IsPrasUserTokenValid", false); }
        @Implementation
        protected static void nativeCheckPending(String iStatus) { record("nativeCheckPending", iStatus); }
        @Implementation
        protected static void nativeUpdateUserInfo() { record("nativeUpdateUserInfo"); }
        @Implementation
        protected static void nativeBuyCoins(String iOfferId, String iPurchaseInfo, boolean iNeedCheckExistInPending, String iNeedRecalcCoins, String iInAppTransactionId, boolean iIsSubscription) { record("nativeBuyCoins", iOfferId, iPurchaseInfo, iNeedCheckExistInPending, iNeedRecalcCoins, iInAppTransactionId, iIsSubscription); }
        @Implementation
        protected static void nativeBuyCoinsSamsung(String iSKU, String iItemImageURL, String iExtraParameter) { record("nativeBuyCoinsSamsung", iSKU, iItemImageURL, iExtraParameter); }
        @Implementation
        protected static void nativeBuyCoinsPlayPhone(String iSKU, String iItemImageURL, String iExtraParameter) { record("nativeBuyCoinsPlayPhone", iSKU, iItemImageURL, iExtraParameter); }
        @Implementation
        protected static void nativeBuyCoinsAmazon(String iSKU, String iExtraParameter, String iAmazonUserId, String iToken, boolean iForceCheck, String iAmazonMarketplace) { record("nativeBuyCoinsAmazon", iSKU, iExtraParameter, iAmazonUserId, iToken, iForceCheck, iAmazonMarketplace); }
        @Implementation
        protected static void nativeOnExternalOfferAvailabilityResult(boolean iIsAvailable, int iReason, String iAdditionalResult) { record("nativeOnExternalOfferAvailabilityResult", iIsAvailable, iReason, iAdditionalResult); }
        @Implementation
        protected static void nativeOnExternalOfferLaunchResult(int iResultCode, String iExternalOfferId) { record("nativeOnExternalOfferLaunchResult", iResultCode, iExternalOfferId); }
        @Implementation
        protected static void nativeOnExternalOfferTokenResult(String iAccessToken, int iResultCode, String iExternalOfferId) { record("nativeOnExternalOfferTokenResult", iAccessToken, iResultCode, iExternalOfferId); }
        @Implementation
        protected static void nativeOnExternalOfferDialogResult(int iResultCode, String iExternalOfferId) { record("nativeOnExternalOfferDialogResult", iResultCode, iExternalOfferId); }
        @Implementation
        protected static void nativeOnAppDownloadStageEvent(int iStage, int iResultCode, String iAppPackageName) { record("nativeOnAppDownloadStageEvent", iStage, iResultCode, iAppPackageName); }
        @Implementation
        protected static void nativeOnAppDownloadLaunchResult(int iResultCode, String iAppPackageName) { record("nativeOnAppDownloadLaunchResult", iResultCode, iAppPackageName); }
        @Implementation
        protected static void nativeAmazonCoinsReceived(String iTransactionId) { record("nativeAmazonCoinsReceived", iTransactionId); }
    }

    @Implements(JniNetwork.class)
    public static class ShadowJniNetwork {
        @Implementation
        protected static void nativeGetResponse(String iResponse, int iRequestId) { record("nativeGetResponse", iResponse, iRequestId); }
        @Implementation
        protected static void nativeGetResponseUnicode(String iResponse, int iRequestId) { record("nativeGetResponseUnicode", iResponse, iRequestId); }
        @Implementation
        protected static void nativeGetFileSize(int iGameId, int iFileSize) { record("nativeGetFileSize", iGameId, iFileSize); }
        @Implementation
        protected static void nativeSetFullDownloadSize(int iFullSize) { record("nativeSetFullDownloadSize", iFullSize); }
        @Implementation
        protected static boolean nativeStopDownloadFileFromServer() { return (Boolean) call("nativeStopDownloadFileFromServer", false); }
        @Implementation
        protected static void nativeDownloaderSetSize(int iChunkSize) { record("nativeDownloaderSetSize", iChunkSize); }
        @Implementation
        protected static void nativeDownloaderSetIsFinish(boolean iIsError, boolean iFlag, String iMessage, int iDownloadedSize, int iAlreadyDownloaded) { record("nativeDownloaderSetIsFinish", iIsError, iFlag, iMessage, iDownloadedSize, iAlreadyDownloaded); }
    }

    @Implements(VOGLManager.class)
    public static class ShadowVOGLManager {
        @Implementation
        protected static void JsEvalError(int jsErrorCode) { record("JsEvalError", jsErrorCode); }
    }
}
