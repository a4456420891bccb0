/*
 * Bridges native game code to the Facebook SDK. Native code calls SendRequestFB with a request
 * string, a reply id and an eFBRequestType ordinal, and every outcome goes back through
 * JniNetwork.nativeGetResponse or nativeGetResponseUnicode with that id. Login and dialog flows
 * run on the UI thread and answer from SDK callbacks, while Graph calls run blocking batches on
 * worker threads. The flows share static state: sharedFacebookHoF, the pending fbRequestId, the
 * pending permission and the share-dialog fields. Init must run first, and activity results must
 * reach CallbackManagerActivityResult for the callbacks to fire; the token and its expiry are also
 * kept in SecureStorage.
 */
package com.tornevex.HouseOfFun.Requests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.AnanasApplication;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.tornevex.HouseOfFun.GameSurfaceView;
import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.JniNetwork;
import com.tornevex.HouseOfFun.Jni.JniSocial;
import com.tornevex.HouseOfFun.LogH;
import com.tornevex.HouseOfFun.SecureStorage;
import com.tornevex.HouseOfFun.Utility;

import io.sentry.android.core.SentryLogcatAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public static entry point reaches the SDK through sharedFacebookHoF, so an instance must
 * be constructed before any of them is called.
 */
public class FacebookRequests {
    static String TAG = "FacebookRequests";
    /**
     * Holds the id given to Init. It stays empty until Init runs and is the id fetchDeferredLink
     * passes to the SDK.
     */
    public static String App_Id = "";

    // fb request types
    enum eFBRequestType
    {
            /**
             * SendRequestFB compares reqType with ordinal(), so declaration order is the numbering
             * callers use: eRT_None is 0, eRT_Invite is 5 and eRT_ShareFeedWithDialog is 16.
             * Inserting or reordering constants changes which branch a given number reaches.
             * eRT_None and eRT_SendOpenGraphEvent have no branch there, so requests of those types
             * get no reply.
             */
            eRT_None,
            eRT_LoginDialog,
            eRT_Logout,
            eRT_FacebookIdAndName,
            eRT_FriendList,
            eRT_Invite,
            eRT_GetAppRequests,
            eRT_SendAppRequests,
            eRT_SendGameRequests,
            eRT_RemoveAppRequests,
            eRT_AppUserId,
            eRT_SendOpenGraphEvent,
            eRT_FBUserInfo,
            eRT_ShareFreeSpinCoupon,
            eRT_ShareWheelOfFun,
            eRT_ShareFeed,
            eRT_ShareFeedWithDialog,
    }

    /**
     * Collects the error text of the DELETE callbacks in RemoveAppRequest and becomes that
     * method's reply once the batch ends.
     */
    public static String fb_response = "";
    public static String fb_opengraph_response = "";

    /**
     * Reply id of the login, logout or dialog flow whose answer is still owed; -1 means none. It
     * is set before the flow starts and read by SDK callbacks, which send the reply and put it
     * back to -1. There is one slot, so a flow started while another is pending takes it over.
     */
    private static int fbRequestId = -1;

    public Activity activity;
    /**
     * Read permissions for the next login; Login clears and refills it on each call.
     */
    private List<String> fbPermissions = new ArrayList<String>();
    /**
     * Set by Login when the Facebook app is installed. The login onSuccess callback clears it and,
     * one second later, asks for user_friends on its own.
     */
    private static boolean m_twoStepsLogin;

    public static FacebookRequests sharedFacebookHoF;

    static String photoSavePath = "";

    /**
     * Request code and reply id of the open ShareDialog. onActivityResult matches the code, and
     * ResetFeedDialog puts both back to -1.
     */
    static int s_feed_requestCode = -1;
    static int s_feed_request_id = -1;
    /**
     * Mode the next ShareDialog show uses. A share dialog's onError switches it to WEB for a
     * single retry, and ResetFeedDialog restores AUTOMATIC.
     */
    static ShareDialog.Mode s_feed_type = ShareDialog.Mode.AUTOMATIC;


    /**
     * Both stay null until Init. Login, Logout, GetPermission, SendGameRequest, the share dialogs
     * and CallbackManagerActivityResult use them, and only the last checks for null.
     */
    public CallbackManager callbackManager = null;
    public LoginManager loginManager = null;

    /**
     * False only while a web dialog from showDialogWithoutNotificationBar is open. The dialog
     * listener and closeInvite set it back to true, and the listener's app-request branch replies
     * only while it is false, so the two never both answer the same app request.
     */
    private static boolean isCompleteReceived = true;
    /**
     * Last web dialog built by showDialogWithoutNotificationBar; each call replaces it.
     */
    public static WebDialog inviteDialog;

    /**
     * The first instance becomes sharedFacebookHoF. Later instances keep their own activity but
     * are never registered, so static calls still go to the first.
     */
    public FacebookRequests(Activity activ) {
        activity = activ;
        if (sharedFacebookHoF == null) {
            sharedFacebookHoF = this;
        }

    }

    /**
     * Init is posted to the UI thread of the registered instance's activity, so this call returns
     * before Init has run.
     */
    public static void InitThread(final String app_id, final String app_name) {
        sharedFacebookHoF.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                sharedFacebookHoF.Init(app_id, app_name);
            }
        });
    }

    /**
     * Configures the SDK with the app id, the name and a fixed Graph API version. It then creates
     * callbackManager and loginManager and registers one login callback that serves both Login and
     * GetPermission. It ends by fetching any deferred app link. It must run before any request
     * that uses the two managers.
     */
    public void Init(String app_id, String app_name) {
        App_Id = app_id;

        FacebookSdk.setApplicationId(app_id);
        FacebookSdk.setApplicationName(app_name);
        FacebookSdk.setGraphApiVersion("v23.0");

        LogH.i(TAG, "start init with appId: " + App_Id + ", appName: " + app_name + ", SDK version = " + FacebookSdk.getSdkVersion());

        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();

        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A pending login gets the new token string as its reply. saveSession stores the
                // token whether or not a reply was owed.
                LogH.d(TAG, "success. reauestId: " + fbRequestId);
                if (fbRequestId != -1) {
                    JniNetwork.nativeGetResponse(loginResult.getAccessToken().getToken(), fbRequestId);
                    fbRequestId = -1;
                }
                saveSession();

                // Only permissions granted by this login count. If the pending permission is
                // missing from them, no permission result is sent here and currentGetPermission
                // stays set.
                Set<String> grantedPermissions = loginResult.getRecentlyGrantedPermissions();
                if (currentGetPermission != null && grantedPermissions.contains(currentGetPermission)) {
                    // The result is posted to the game's render thread with queueEvent. It is
                    // computed from the current token's permissions, and the runnable reads
                    // currentGetPermission when it runs, not when it is queued.
                    GameSurfaceView.Instance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            LogH.d(TAG, "nativeApprovePermissionResult: " + currentGetPermission);
                            JniSocial.nativeApprovePermissionResult(CheckFacebookHasPermission(currentGetPermission, false), currentGetPermission);
                            currentGetPermission = null;
                            permissionRetryCounter = 0;
                        }
                    });
                }

                // Second step of a login that left out user_friends. The flag is cleared first so
                // the login this triggers does not start another step. new Handler() binds to the
                // looper of the thread running this callback. After 1000 ms, GetPermission asks
                // for user_friends unless the token already has it, and its result comes back
                // through this same callback.
                if (m_twoStepsLogin) {
                    m_twoStepsLogin = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!CheckFacebookHasPermission("user_friends", false)) {
                                LogH.d(TAG, "start geting user friends");
                                GetPermission("user_friends");
                            }
                        }
                    }, 1000);
                }
            }

            @Override
            public void onCancel() {
                LogH.d(TAG, "Cacnel. reauestId: " + fbRequestId);
                // The permission result is queued before the cancel reply, and both are sent when
                // both are pending.
                if (currentGetPermission != null) {
                    GameSurfaceView.Instance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            LogH.d(TAG, "nativeApprovePermissionResult: " + currentGetPermission);
                            JniSocial.nativeApprovePermissionResult(CheckFacebookHasPermission(currentGetPermission, false), currentGetPermission);
                            currentGetPermission = null;
                            permissionRetryCounter = 0;
                        }
                    });
                }
                if (fbRequestId != -1) {
                    JniNetwork.nativeGetResponse("cancel", fbRequestId);
                    fbRequestId = -1;
                    return;
                }
            }

            @Override
            public void onError(FacebookException exception) {
                LogH.e(TAG, "Error. reauestId: " + fbRequestId + " permission: " + currentGetPermission);
                // Connectivity is only logged; it does not change which branch runs.
                if (AnanasApplication.CheckInternetConnection() != 1) {
                    LogH.e(TAG, "No internent connection");
                }

                if (fbRequestId != -1) {
                    LogH.i(TAG, "request ID: " + fbRequestId);
                    // With a reply owed and a permission pending, the permission is requested
                    // again instead of replying. GetPermission adds one to the counter per
                    // attempt: the first call makes it 1, errors at 1, 2 and 3 retry, and an error
                    // at 4 replies "error". That allows at most four attempts.
                    if (currentGetPermission != null && permissionRetryCounter <= 3) {
                        GetPermission(currentGetPermission);
                    } else {
                        permissionRetryCounter = 0;
                        currentGetPermission = null;
                        JniNetwork.nativeGetResponse("error", fbRequestId);
                        fbRequestId = -1;
                        return;
                    }
                } else {
                    // Without a pending reply id, a failed permission request is answered with
                    // what the current token already grants.
                    if (currentGetPermission != null) {
                        GameSurfaceView.Instance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                LogH.e(TAG, "Error GetPermission " + currentGetPermission);
                                JniSocial.nativeApprovePermissionResult(CheckFacebookHasPermission(currentGetPermission, false), currentGetPermission);
                                currentGetPermission = null;
                                permissionRetryCounter = 0;
                            }
                        });
                    }
                }
            }
        });

        // Runs after App_Id is set, since it passes that id to the SDK.
        fetchDeferredLink();
    }

    /**
     * The permission a GetPermission call is waiting for, and the number of attempts made for it.
     * The login callback reads both and resets them once a result is reported.
     */
    private static String currentGetPermission = null;
    private static int permissionRetryCounter = 0;

    /**
     * Records the permission even when there is no token or registered instance; in that case no
     * login starts and no result is reported. Names containing "publish_actions" go through
     * logInWithPublishPermissions and every other name through logInWithReadPermissions. The
     * outcome arrives in the callback registered by Init.
     */
    public static void GetPermission(final String permission) {

        currentGetPermission = permission;
        LogH.i(TAG, "permissions: " + currentGetPermission);
        if (sharedFacebookHoF != null && isExistsCurrentAccessToken()) {

            permissionRetryCounter++;

            sharedFacebookHoF.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    List<String> permissionNeeds = new ArrayList<String>();
                    permissionNeeds.add(permission);

                    if (permission.contains("publish_actions")) {
                        sharedFacebookHoF.loginManager.logInWithPublishPermissions(sharedFacebookHoF.activity, permissionNeeds);
                    } else {
                        sharedFacebookHoF.loginManager.logInWithReadPermissions(sharedFacebookHoF.activity, permissionNeeds);
                    }
                }
            });
        }
    }


    /**
     * Reads flags from the segments after the first '/', each as key=value. "login/isuseraction=1"
     * sets isUserAction to 1 and forces the login dialog; a missing or other value leaves it 0.
     * The first segment is ignored, and segments without '=' are skipped.
     */
    private void Login(String request) {

        int isUserAction = 0;
        String[] s = request.split("/");
        if (s.length > 1) {

            for (int i = 1; i < s.length; ++i) {
                String[] ss = s[i].split("=");
                if (ss.length >= 2) {
                    if (ss[0].equals("isuseraction")) {
                        isUserAction = ss[1].equals("1") ? 1 : 0;
                    }
                }
            }
        }

        // Without a user action, an unexpired SDK token answers at once and is saved again. An
        // expired SDK token still answers if isSessionValid accepts the expiry stored in
        // SecureStorage, and in that case nothing is saved.
        if (isUserAction == 0 && isExistsCurrentAccessToken() && !AccessToken.getCurrentAccessToken().isExpired()) {
            if (fbRequestId != -1) {
                JniNetwork.nativeGetResponse(AccessToken.getCurrentAccessToken().getToken(), fbRequestId);
                fbRequestId = -1;
            }
            LogH.i(TAG, "authorize onComplete");
            sharedFacebookHoF.saveSession();
            return;

        } else if (isUserAction == 0 && isExistsCurrentAccessToken() && isSessionValid()) {
            if (fbRequestId != -1) {
                JniNetwork.nativeGetResponse(AccessToken.getCurrentAccessToken().getToken(), fbRequestId);
                fbRequestId = -1;
            }
            return;
        }

        // The native side returns permissions joined by '|'. With the Facebook app installed,
        // "public_profile|email|user_friends|publish_actions" becomes public_profile and email:
        // publish_actions is always dropped and user_friends waits for the second step. Without
        // the app, user_friends stays in.
        String perm = JniSocial.nativeGetFBPermissions();
        LogH.d(TAG, "jni permissions: " + perm);
        String[] permarr = perm.split("\\|");

        // With the Facebook app installed, user_friends is requested in a second step after login
        m_twoStepsLogin = checkFBapplicationInstalled();
        fbPermissions.clear();
        for (int i = 0; i < permarr.length; i++) {

            if (permarr[i].compareTo("publish_actions") != 0) {
                if (m_twoStepsLogin && permarr[i].compareTo("user_friends") == 0) {
                    continue;
                }

                LogH.i(TAG, "add permission: " + permarr[i]);
                fbPermissions.add(permarr[i]);
            }
        }
        // Clearing the pending permission makes the login callback treat the result as a plain
        // login. No permission result is queued, and an error replies "error" at once instead of
        // retrying.
        currentGetPermission = null;
        loginManager.logInWithReadPermissions(activity, fbPermissions);
    }

    /**
     * Logs out of the SDK, erases the stored token and expiry, and answers a pending logout with
     * an empty string.
     */
    public void Logout() {
        loginManager.logOut();

        clearSession();

        if (fbRequestId != -1) {
            JniNetwork.nativeGetResponse("", fbRequestId);
            fbRequestId = -1;
        }
    }

    /**
     * Opens an SDK web dialog for the action, adding frictionless, the app id and the current
     * token to params. On completion, an invite gets the result Bundle's text. An app request gets
     * "yes" if the result holds a "request" key, otherwise a cancel message. Any other reqType gets
     * "error". The pending id and flag are always reset afterwards.
     */
    public void showDialogWithoutNotificationBar(String action, Bundle params, final int reqType) {
        // Callers set fbRequestId before calling, so both this early reply and the listener answer
        // that id.
        if(!isExistsCurrentAccessToken()) {
            JniNetwork.nativeGetResponse("session_invalid", fbRequestId);
            fbRequestId = -1;
            return;
        }
        // These three keys are added to whatever params the caller built, so a caller key with the
        // same name is overwritten.
        params.putString("frictionless", "1");
        params.putString("app_id", AccessToken.getCurrentAccessToken().getApplicationId());
        params.putString("access_token", AccessToken.getCurrentAccessToken().getToken());

        inviteDialog = (new WebDialog.Builder(activity, action, params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // Every error ends in "error", except a FacebookOperationCanceledException while a
                // reply is owed, which answers "User canceled request".
                if (error != null) {
                    if (fbRequestId != -1) {
                        if (error.toString() != null) {
                            // Cancellation is recognised by the exception's class.
                            if (error instanceof FacebookOperationCanceledException) {
                                JniNetwork.nativeGetResponse("User canceled request", fbRequestId);
                            } else {
                                JniNetwork.nativeGetResponse("error", fbRequestId);
                            }
                        } else {
                            JniNetwork.nativeGetResponse("error", fbRequestId);
                        }
                    } else {
                        JniNetwork.nativeGetResponse("error", fbRequestId);
                    }
                } else if (fbRequestId != -1) {
                    if (reqType == eFBRequestType.eRT_Invite.ordinal()) {
                        JniNetwork.nativeGetResponse(values.toString(), fbRequestId);
                    } else if (reqType == eFBRequestType.eRT_SendAppRequests.ordinal()) {
                        // If closeInvite already answered this dialog, isCompleteReceived is true
                        // and no second reply is sent.
                        if (!isCompleteReceived) {
                            if (values.containsKey("request")) {
                                JniNetwork.nativeGetResponse("yes", fbRequestId);
                            } else {
                                JniNetwork.nativeGetResponse("User canceled request", fbRequestId);
                            }
                        }
                    } else {
                        JniNetwork.nativeGetResponse("error", fbRequestId);
                    }
                } else {
                    JniNetwork.nativeGetResponse("error", fbRequestId);
                }

                fbRequestId = -1;
                isCompleteReceived = true;
            }
        })
        .build();
        // FLAG_FULLSCREEN is set on the built dialog's window before show, so the dialog opens
        // without the notification bar.
        inviteDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The dialog is marked open only after the build succeeds and just before show, so the
        // listener's app-request branch can answer.
        isCompleteReceived = false;
        inviteDialog.setOwnerActivity(activity);
        inviteDialog.show();
    }

    /**
     * request is "excludeIds/toIds": the text before the first '/' goes to exclude_ids and the
     * rest goes to "to". For "111,222/333", exclude_ids is "111,222" and "to" is "333".
     */
    public void Invite(String request, int reqID, final int reqType) {

        Bundle params = new Bundle();
        params.putString("message", "Check out this awesome app.");

        int ind = request.indexOf("/");
        String ids = request.substring(0, ind);
        params.putString("exclude_ids", ids);

        request = request.substring(ind + 1);
        Log.i(TAG, "Invite to=" + request);
        params.putString("to", request);

        // Set before the dialog opens because its listener answers through fbRequestId.
        fbRequestId = reqID;
        showDialogWithoutNotificationBar("apprequests", params, reqType);
    }

    /**
     * Answers a pending dialog as canceled and frees the id. Setting isCompleteReceived keeps the
     * listener's app-request branch from answering again.
     */
    public static void closeInvite() {
        if (fbRequestId != -1) {
            JniNetwork.nativeGetResponse("User canceled request.", fbRequestId);
            fbRequestId = -1;
        }
        isCompleteReceived = true;
    }

    /**
     * request is "type/to/objectId". "CREDIT/123/456" sends coins to 123 with object id 456. A
     * type containing "GiftRequest" switches to an ASKFOR gift request, and any other type sends
     * free spins. An empty request returns with no reply.
     */
    public void SendGameRequest(String request, final int reqID, int reqType) {

        if (request.length() == 0) {
            return;
        }
        if(!isExistsCurrentAccessToken()) {
            JniNetwork.nativeGetResponse("session_invalid", reqID);
            return;
        }

        Log.i(TAG, "SendGameRequest = " + request);
        // Both '/' separators are required. Everything after the second one becomes the object id,
        // including any further '/'.
        int ind = request.indexOf('/');
        String type = request.substring(0, ind);
        ind++;
        request = request.substring(ind);

        ind = request.indexOf('/');
        String to = request.substring(0, ind);

        ind++;
        request = request.substring(ind, request.length());
        String obj_id = request;

        GameRequestContent.ActionType actionType = GameRequestContent.ActionType.SEND;
        String message = "Here are some free spins for you";
        if (type.indexOf("CREDIT") != -1) {
            message = "Here are some free coins for you";
        } else if (type.indexOf("GiftRequest") != -1) {
            actionType = GameRequestContent.ActionType.ASKFOR;
            message = "Hi, can you please send me a gift?";
        }

        // Set so the id counts as pending while the dialog is open. The callbacks answer reqID
        // directly and clear fbRequestId only if it still holds reqID, so a newer pending id is
        // left alone.
        fbRequestId = reqID;
        GameRequestDialog dialog = new GameRequestDialog(HOFActivity.GetHOFActivity());
        // The dialog is built on HOFActivity.GetHOFActivity() rather than on activity. Its
        // callback is registered on callbackManager, so it fires only when the activity result is
        // forwarded through CallbackManagerActivityResult.
        dialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

            public void onSuccess(GameRequestDialog.Result result) {
                Log.i(TAG, "SendGameRequest SUCCESS");
                JniNetwork.nativeGetResponse("yes", reqID);
                if (fbRequestId == reqID) fbRequestId = -1;
            }

            public void onCancel() {
                Log.i(TAG, "SendGameRequest CANCEL");
                JniNetwork.nativeGetResponse("User canceled request", reqID);
                if (fbRequestId == reqID) fbRequestId = -1;
            }

            public void onError(FacebookException error) {
                Log.i(TAG, "SendGameRequest ERROR");
                JniNetwork.nativeGetResponse("error", reqID);
                if (fbRequestId == reqID) fbRequestId = -1;
            }
        });

        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setTo(to)
                .setActionType(actionType)
                .setObjectId(obj_id)
                .build();
        dialog.show(content);
    }

    /**
     * request is "type/to" or "type/to/objectId". "GiftRequest/123/456" gives an ASKFOR request to
     * 123 with object 456. "SPIN/123" gives a free-spin send to 123 with no action_type or
     * object_id, since those two params are added only when an object id is present.
     */
    public void SendAppRequest(String request, int reqID, final int reqType) {

        if (request.length() == 0) {
            return;
        }
        Log.i(TAG, "SendAppRequest = " + request);
        // The action type goes into the dialog params as the enum constant's toString() text.
        String actionType = GameRequestContent.ActionType.SEND.toString();
        int indd;
        int ind = request.indexOf('/');
        indd = ind + 1;
        int indd2 = request.indexOf('/', indd);
        String type = request.substring(0, ind);
        String to;
        String obj_id = "";
        if (indd2 != -1) {
            to = request.substring(indd, indd2);
            indd2++;
            obj_id = request.substring(indd2, request.length());
        } else {
            to = request.substring(indd, request.length());
        }

        String message = "Here are some free spins for you";
        if (type.indexOf("CREDIT") != -1) {
            message = "Here are some free coins for you";
        } else if (type.indexOf("GiftRequest") != -1) {
            actionType = GameRequestContent.ActionType.ASKFOR.toString();
            message = "Hi, can you please send me a gift?";
        }

        Bundle params = new Bundle();
        params.putString("message", message);
        params.putString("to", to);

        if (!obj_id.isEmpty()) {
            params.putString("action_type", actionType);
            params.putString("object_id", obj_id);
        }

        fbRequestId = reqID;
        showDialogWithoutNotificationBar("apprequests", params, reqType);
    }

    /**
     * Deletes each id with its own DELETE Graph request in a single batch and blocks until the
     * batch finishes. "1,2" makes two requests, while an empty string makes none and answers
     * "WrongRequest". Without errors the reply is "result=true". Otherwise it is the collected
     * error entries, or only "connection_timeout" if the collected text contains that marker.
     */
    public synchronized void RemoveAppRequest(String request, int reqID) {

        // request is a comma-separated list of app request ids to delete
        if(!isExistsCurrentAccessToken()) {
            JniNetwork.nativeGetResponse("accessToken invalid", reqID);
            return;
        }

        Bundle params = new Bundle();
        params.putString("format", "json");

        // fb_response is static and is filled by the batch callbacks during executeBatchAndWait,
        // so it must be cleared before the batch starts. The method is synchronized so that two
        // removals on their own threads do not share it.
        fb_response = "";
        GraphRequestBatch batch = new GraphRequestBatch();
        boolean emptyRequest = true;
        // Each pass takes the text before the next ',' and drops it along with the comma. For
        // "1,2" the first pass takes "1" and leaves "2"; the second takes "2", finds no comma and
        // leaves "", ending the loop.
        while (!request.isEmpty()) {
            int ind = request.indexOf(",");
            String appRequestId;
            if (ind != -1) {
                appRequestId = request.substring(0, ind);
            }
            else {
                appRequestId = request;
            }
            final GraphRequest delRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), appRequestId, params, HttpMethod.DELETE, new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {
                    if (response.getError() != null) {
                        // A timeout is recognised only when the message is exactly
                        // "java.net.SocketTimeoutException" and the code is not -1. It replaces
                        // the collected text with "connection_timeout", while every other error
                        // appends a "{request=..., response=...};" entry. Later entries can follow
                        // the timeout marker, which is why the final check uses contains.
                        if ((response.getError().getErrorMessage() == null) || (response.getError().getErrorCode() == -1)
                                || (response.getError().getErrorMessage().compareTo("java.net.SocketTimeoutException") != 0)) {
                            Log.i(TAG, "ERROR!!! " + response.getError().toString());
                            fb_response += "{request=" + response.getRequest().toString() + ", response=" + response.getError().toString() + "};";
                        } else {
                            fb_response = "connection_timeout";
                        }
                    }
                }
            });
            LogH.e(TAG, "GraphRequest API Version: " + delRequest.getVersion());
            batch.add(delRequest);

            if (ind != -1) {
                request = request.substring(ind + 1, request.length());
            } else {
                request = "";
            }
            emptyRequest = false;
        }

        if (emptyRequest) {
            JniNetwork.nativeGetResponse("WrongRequest", reqID);
        } else {
            // The timeout comes from the native side, in milliseconds.
            batch.setTimeout(JniCommon.nativeGetServiceTimeoutMilliseconds());
            GraphRequest.executeBatchAndWait(batch);
            if (fb_response == "")
                fb_response = "result=true";
            if (fb_response.contains("connection_timeout")) {
                JniNetwork.nativeGetResponse("connection_timeout", reqID);
            } else {
                JniNetwork.nativeGetResponse(fb_response, reqID);
            }
        }
    }

    /**
     * Blocks on a GET of me/apprequests, so SendRequestFB runs it on a worker thread. The reply is
     * the response JSON text, "connection_timeout" when the error message is exactly
     * "java.net.SocketTimeoutException", or otherwise the error's toString() text.
     */
    public void GetAppRequests(String request, final int reqID) {

        if(!isExistsCurrentAccessToken()) {
            JniNetwork.nativeGetResponse("accessToken invalid", reqID);
            return;
        }
        GraphRequestBatch batch = new GraphRequestBatch();
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/apprequests", null, HttpMethod.GET, new GraphRequest.Callback() {

            @Override

            public void onCompleted(GraphResponse response) {

                if (response.getError() != null) {
                    if (response.getError().getErrorMessage() != null) {
                        if (response.getError().getErrorMessage().compareTo("java.net.SocketTimeoutException") == 0) {
                            Log.i(TAG, response.getError().getErrorMessage());
                            JniNetwork.nativeGetResponse("connection_timeout", reqID);
                            return;
                        }
                    }
                    JniNetwork.nativeGetResponse(response.getError().toString(), reqID);
                } else {
                    JniNetwork.nativeGetResponse(response.getJSONObject().toString(), reqID);
                }

            }
        });
        LogH.e(TAG, "GraphRequest API Version: " + graphRequest.getVersion());
        batch.add(graphRequest);
        batch.setTimeout(JniCommon.nativeGetServiceTimeoutMilliseconds());
        GraphRequest.executeBatchAndWait(batch);
    }

    /**
     * Fetches the user's profile fields and answers with one XML-like Info element. picture is the
     * URL under picture.data.url, and email and gender are added only when present. Errors follow
     * the same timeout rule as GetAppRequests.
     */
    public void GetFacebookIdAndName(String request, final int reqID) {
        if(!isExistsCurrentAccessToken()) {
            JniNetwork.nativeGetResponse("accessToken invalid", reqID);
            return;
        }
        Bundle params = new Bundle();
        params.putString("fields", "name, first_name, last_name, picture, email, gender");
        params.putString("format", "json");

        GraphRequestBatch batch = new GraphRequestBatch();

        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", params, HttpMethod.GET, new GraphRequest.Callback() {

            @Override

            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    if (response.getError().getErrorMessage() != null) {
                        if (response.getError().getErrorMessage().compareTo("java.net.SocketTimeoutException") == 0) {
                            Log.i(TAG, response.getError().getErrorMessage());
                            JniNetwork.nativeGetResponse("connection_timeout", reqID);
                            return;
                        }
                    }
                    JniNetwork.nativeGetResponse(response.getError().toString(), reqID);
                } else {
                    try {
                        JSONObject jsonObject = response.getJSONObject();
                        String avatar = "";
                        String email = "";
                        String gender = "";
                        if (!jsonObject.isNull("picture"))
                            avatar = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");

                        // The email and gender fragments open with the quote that closes the
                        // previous attribute, so they must follow avatar directly. With avatar "u"
                        // and email "a@b", the tail reads picture="u" email="a@b" />.
                        if (!jsonObject.isNull("email"))
                            email = "\" email=\"" + jsonObject.getString("email");

                        if (!jsonObject.isNull("gender"))
                            gender = "\" gender=\"" + jsonObject.getString("gender");

                        // id, name, first_name and last_name are required. A missing one throws a
                        // JSONException, which is only printed, so no reply is sent for this id.
                        String resp = "<Info id=\"" + jsonObject.getString("id") + "\" name=\"" + jsonObject.getString("name")
                                + "\" first_name=\"" + jsonObject.getString("first_name") + "\" last_name=\"" + jsonObject.getString("last_name")
                                + "\" picture=\"" + avatar + email + gender + "\" />";

                        Log.i(TAG, "resp = " + resp);
                        JniNetwork.nativeGetResponseUnicode(resp, reqID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        LogH.e(TAG, "GraphRequest API Version: " + graphRequest.getVersion());
        batch.add(graphRequest);

        batch.setTimeout(JniCommon.nativeGetServiceTimeoutMilliseconds());

        GraphRequest.executeBatchAndWait(batch);
    }

    /**
     * @param request  graph path of the user to query
     * @param reqID
     */
    public void GetFBUserInfo(String request, final int reqID) {
        if(!isExistsCurrentAccessToken()) {
            JniNetwork.nativeGetResponse("accessToken invalid", reqID);
            return;
        }
        Bundle params = new Bundle();
        params.putString("fields", "name,id,picture,first_name,last_name");
        params.putString("format", "json");

        GraphRequestBatch batch = new GraphRequestBatch();
        // The reply is the response JSON text unchanged, sent with nativeGetResponseUnicode.
        // Errors follow the same timeout rule as GetAppRequests.
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), request, params, HttpMethod.GET, new GraphRequest.Callback() {

            @Override

            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    if (response.getError().getErrorMessage() != null) {
                        if (response.getError().getErrorMessage().compareTo("java.net.SocketTimeoutException") == 0) {
                            Log.i(TAG, response.getError().getErrorMessage());
                            JniNetwork.nativeGetResponse("connection_timeout", reqID);
                            return;
                        }
                    }
                    JniNetwork.nativeGetResponse(response.getError().toString(), reqID);
                } else {

                    Log.i(TAG, "GetFBUserInfo");

                    JniNetwork.nativeGetResponseUnicode(response.getJSONObject().toString(), reqID);
                }
            }
        });
        LogH.e(TAG, "GraphRequest API Version: " + graphRequest.getVersion());
        batch.add(graphRequest);

        batch.setTimeout(JniCommon.nativeGetServiceTimeoutMilliseconds());

        GraphRequest.executeBatchAndWait(batch);
    }

    // request is a graph path, optionally followed by "?key=value&key=value" parameters
    public void GetFriendList(final String request, final int reqID) {

        if(!isExistsCurrentAccessToken()) {
            JniNetwork.nativeGetResponse("accessToken invalid", reqID);
            return;
        }

        Bundle params = new Bundle();
        // For "me/friends?fields=name&limit=50", the path is "me/friends" and params get
        // fields=name and limit=50, each value passed through Utility.GetURLDecode. Each pair's
        // key is the text before its '='. Without '?', the whole request is the path and no params
        // are sent.
        int ind = request.indexOf("?");
        String url = "";
        if (ind != -1) {
            url = request.substring(0, ind);
            String params_s = request.substring(ind + 1);
            while (params_s.length() != 0) {
                int indp = params_s.indexOf("&");
                String val;
                if (indp != -1)
                    val = params_s.substring(0, indp);
                else
                    val = params_s;

                int indv = val.indexOf("=");
                String key = val.substring(0, indv);
                params.putString(key, Utility.GetURLDecode(val.substring(indv + 1)));

                if (indp != -1)
                    params_s = params_s.substring(indp + 1);
                else
                    params_s = "";
            }
        }
        else
        {
            url = request;
        }

        GraphRequestBatch batch = new GraphRequestBatch();
        GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), url, params, HttpMethod.GET,
                new GraphRequest.Callback() {

                    @Override

                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            if (response.getError().getErrorMessage() != null) {
                                if (response.getError().getErrorMessage().compareTo("java.net.SocketTimeoutException") == 0) {

                                    JniNetwork.nativeGetResponse("connection_timeout", reqID);
                                    return;
                                }
                            }
                            // Both failure replies start with "error || ", and a response without
                            // a JSON body is reported as its own error.
                            JniNetwork.nativeGetResponse("error || message: " + response.getError().toString(), reqID);
                        } else
                        {
                            JSONObject jsonObject = response.getJSONObject();
                            if (jsonObject == null ) {
                                JniNetwork.nativeGetResponse("error || s_friendListResponse=null", reqID);
                            } else {
                                JniNetwork.nativeGetResponseUnicode(jsonObject.toString(), reqID);
                            }
                        }
                    }
                });

        LogH.e(TAG, "GraphRequest API Version: " + graphRequest.getVersion());
        batch.add(graphRequest);

        batch.setTimeout(JniCommon.nativeGetServiceTimeoutMilliseconds());

        GraphRequest.executeBatchAndWait(batch);

    }



    /**
     * Clears the share-dialog state once a share has been answered, so a later activity result
     * carrying the old request code is not matched.
     */
    static void ResetFeedDialog(){
        s_feed_request_id = -1;
        s_feed_requestCode = -1;
        s_feed_type = ShareDialog.Mode.AUTOMATIC;
    }

    /**
     * Share Free Spin Invite (Share)
     **/
    public void ShareFreeSpinCoupon(final String payload, final int requestId, final int reqType)
    {
        if (!isExistsCurrentAccessToken()) {
            JniNetwork.nativeGetResponse("accessToken invalid", requestId);
            return;
        }
        try
        {
            // payload must be a JSON object with "caption", used as the quote, and "link", used as
            // the content URL. A parse error or a missing key answers "JSONException! " plus the
            // message.
            JSONObject jsonObject = new JSONObject(payload);

            final ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                // A canceled share is answered "yes", the same as a success.
                public void onCancel() {
                    Log.i(TAG, "Publish canceled");
                    JniNetwork.nativeGetResponse("yes", requestId);
                    ResetFeedDialog();
                }

                public void onError(FacebookException exception) {
                    Log.i(TAG, "connection error");
                    String message = "Unknown error";
                    if(exception.getMessage() != null)
                        message = exception.getMessage();
                    // One retry in web mode: when the message contains "Invalid long" and the mode
                    // is still AUTOMATIC, the mode becomes WEB and the share is rebuilt from the
                    // same payload. The retry runs in WEB mode, so a second such error is answered
                    // with its message. ResetFeedDialog is skipped here so that WEB survives until
                    // the retry shows.
                    if(message.contains("Invalid long") && s_feed_type == ShareDialog.Mode.AUTOMATIC){
                        s_feed_type = ShareDialog.Mode.WEB;
                        ShareFreeSpinCoupon(payload, requestId, reqType);
                        return;
                    }
                    JniNetwork.nativeGetResponse(message, requestId);
                    ResetFeedDialog();

                }

                public void onSuccess(Sharer.Result result) {
                    Log.i(TAG, "Posted Successfully: " + result.toString());
                    // post_id only changes the log line; the reply is "yes" either way.
                    if (result.toString().contains("post_id")) {
                        Log.i(TAG, "Posted Successfully");
                    } else {
                        Log.i(TAG, "Post canceled");
                    }
                    JniNetwork.nativeGetResponse("yes", requestId);
                    ResetFeedDialog();

                }
            });

            ShareLinkContent shareLinkContent = new ShareLinkContent
                    .Builder()
                    .setQuote(jsonObject.getString("caption"))
                    .setContentUrl(Uri.parse(jsonObject.getString("link")))
                    .build();

            Log.i(TAG, "ShareFreeSpinCoupon RequestCode=" + shareDialog.getRequestCode());
            // The request code and id are stored before show, so onActivityResult can answer a
            // dialog canceled at activity level.
            s_feed_requestCode = shareDialog.getRequestCode();
            s_feed_request_id = requestId;
            shareDialog.show(shareLinkContent, s_feed_type);
        }
        catch (org.json.JSONException e)
        {
            e.printStackTrace();
            JniNetwork.nativeGetResponse("JSONException! " + e.getMessage(), requestId);
            ResetFeedDialog();
        }
    }

    /**
     * Share a feed link through the share dialog
     **/
    public void ShareFeedWithDialog(final String payload, final int requestId, final int reqType)
    {
        // Same flow as ShareFreeSpinCoupon, including the one WEB-mode retry, which calls this
        // method again.
        if (!isExistsCurrentAccessToken()) {
            JniNetwork.nativeGetResponse("accessToken invalid", requestId);
            return;
        }
        try
        {
            JSONObject jsonObject = new JSONObject(payload);

            final ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                public void onCancel() {
                    Log.i(TAG, "Publish canceled");
                    JniNetwork.nativeGetResponse("yes", requestId);
                    ResetFeedDialog();
                }

                public void onError(FacebookException exception) {
                    Log.i(TAG, "connection error");
                    String message = "Unknown error";
                    if(exception.getMessage() != null)
                        message = exception.getMessage();
                    if(message.contains("Invalid long") && s_feed_type == ShareDialog.Mode.AUTOMATIC){
                        s_feed_type = ShareDialog.Mode.WEB;
                        ShareFeedWithDialog(payload, requestId, reqType);
                        return;
                    }
                    JniNetwork.nativeGetResponse(message, requestId);
                    ResetFeedDialog();

                }

                public void onSuccess(Sharer.Result result) {
                    Log.i(TAG, "Posted Successfully: " + result.toString());
                    if (result.toString().contains("post_id")) {
                        Log.i(TAG, "Posted Successfully");
                    } else {
                        Log.i(TAG, "Post canceled");
                    }
                    JniNetwork.nativeGetResponse("yes", requestId);
                    ResetFeedDialog();

                }
            });

            ShareLinkContent shareLinkContent = new ShareLinkContent
                    .Builder()
                    .setQuote(jsonObject.getString("caption"))
                    .setContentUrl(Uri.parse(jsonObject.getString("link")))
                    .build();

            Log.i(TAG, "ShareFreeSpinCoupon RequestCode=" + shareDialog.getRequestCode());
            s_feed_requestCode = shareDialog.getRequestCode();
            s_feed_request_id = requestId;
            shareDialog.show(shareLinkContent, s_feed_type);
        }
        catch (org.json.JSONException e)
        {
            e.printStackTrace();
            JniNetwork.nativeGetResponse("JSONException! " + e.getMessage(), requestId);
            ResetFeedDialog();
        }
    }

    /**
     * Copies every top-level key of the payload into the POST params for me/feed, each value
     * coerced to a string by getString. For example, {"message":"hi","link":"u"} posts message and
     * link. The call blocks until the batch ends, so SendRequestFB runs it on a worker thread.
     */
    public void ShareFeed(final String payload, final int requestId, final int reqType)
    {
        if(!isExistsCurrentAccessToken()) {
            JniNetwork.nativeGetResponse("accessToken invalid", requestId);
            return;
        }
        try
        {
            Bundle params = new Bundle();
            JSONObject jsonObject = new JSONObject(payload);
            JSONArray jsonArray = jsonObject.names();
            for (int i = 0; i < jsonObject.length(); i++) {
                String key = jsonArray.getString(i);
                params.putString(key, jsonObject.getString(key));
            }

            GraphRequestBatch batch = new GraphRequestBatch();
            GraphRequest requestFeed = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST, new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {

                    Log.i("TAG", response.toString());
                    if (response.getError() != null) {
                        // Any Graph error answers "error || message: " plus its text; otherwise
                        // the reply is "yes".
                        JniNetwork.nativeGetResponse("error" + " || message: " + response.getError().toString(), requestId);
                    } else {
                        JniNetwork.nativeGetResponse("yes", requestId);
                    }
                }
            });
            LogH.e(TAG, "GraphRequest API Version: " + requestFeed.getVersion());
            batch.add(requestFeed);

            batch.setTimeout(JniCommon.nativeGetServiceTimeoutMilliseconds());

            GraphRequest.executeBatchAndWait(batch);
        }
        catch (org.json.JSONException e)
        {
            e.printStackTrace();
            JniNetwork.nativeGetResponse("JSONException! " + e.getMessage(), requestId);
        }
    }

    /**
     * Login, logout, invite, request and share-dialog types go to the UI thread. Types that run
     * blocking Graph batches get their own minimum-priority thread. An unmatched type gets no
     * reply. All paths require sharedFacebookHoF to be set.
     */
    public static void SendRequestFB(final String request, final int reqID, final int reqType)
    {
        // Login and logout set fbRequestId here because their answers leave through that field,
        // from the login callback or from Logout. The dialog types set it inside their own
        // methods.
        if(reqType==eFBRequestType.eRT_LoginDialog.ordinal()){
            fbRequestId = reqID;
            sharedFacebookHoF.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sharedFacebookHoF.Login(request);
                }
            });
        }
        else if(reqType==eFBRequestType.eRT_Logout.ordinal()){
            fbRequestId = reqID;
            sharedFacebookHoF.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sharedFacebookHoF.Logout();
                }
            });
        }
        else if(reqType==eFBRequestType.eRT_Invite.ordinal()) {
            sharedFacebookHoF.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sharedFacebookHoF.Invite(request, reqID, reqType);
                }
            });
        }
        else if(reqType==eFBRequestType.eRT_SendAppRequests.ordinal()) {
            sharedFacebookHoF.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sharedFacebookHoF.SendAppRequest(request, reqID, reqType);
                }
            });
        }
        else if(reqType==eFBRequestType.eRT_SendGameRequests.ordinal()) {
            sharedFacebookHoF.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sharedFacebookHoF.SendGameRequest(request, reqID, reqType);
                }
            });
        }
        else if(reqType==eFBRequestType.eRT_RemoveAppRequests.ordinal()) {
            // Graph batches block until done, so this type and those below it that run batches
            // each start a named, minimum-priority thread instead of using the UI thread.
            Thread SendRequest = new Thread(new Runnable() {
                public void run() {
                    sharedFacebookHoF.RemoveAppRequest(request, reqID);
                }
            });

            SendRequest.setName("RemoveAppRequest");
            SendRequest.setPriority(Thread.MIN_PRIORITY);
            SendRequest.start();
        }
        else if(reqType==eFBRequestType.eRT_GetAppRequests.ordinal()) {
            Thread SendRequest = new Thread(new Runnable() {
                public void run() {
                    sharedFacebookHoF.GetAppRequests(request, reqID);
                }
            });
            SendRequest.setName("GetAppRequests");
            SendRequest.setPriority(Thread.MIN_PRIORITY);
            SendRequest.start();
        }
        else if(reqType==eFBRequestType.eRT_AppUserId.ordinal()) {
            Thread SendRequest = new Thread(new Runnable() {
                public void run() {
                    sharedFacebookHoF.GetAppUserId(request, reqID);
                }
            });
            SendRequest.setName("RemoveAppRequest");
            SendRequest.setPriority(Thread.MIN_PRIORITY);
            SendRequest.start();
        }
        else if(reqType==eFBRequestType.eRT_FacebookIdAndName.ordinal()) {
            Thread SendRequest = new Thread(new Runnable() {
                public void run() {
                    sharedFacebookHoF.GetFacebookIdAndName(request, reqID);
                }
            });
            SendRequest.setName("SendRequest");
            SendRequest.setPriority(Thread.MIN_PRIORITY);
            SendRequest.start();
        }
        else if(reqType == eFBRequestType.eRT_FBUserInfo.ordinal()) {
            Thread SendRequest = new Thread(new Runnable() {
                public void run() {
                    sharedFacebookHoF.GetFBUserInfo(request,reqID);
                }
            });
            SendRequest.setName("SendRequest");
            SendRequest.setPriority(Thread.MIN_PRIORITY);
            SendRequest.start();
        }
        else if(reqType == eFBRequestType.eRT_FriendList.ordinal()) {
            Thread SendRequest = new Thread(new Runnable() {
                public void run() {
                    sharedFacebookHoF.GetFriendList(request,reqID);
                }
            });
            SendRequest.setName("SendRequest");
            SendRequest.setPriority(Thread.MIN_PRIORITY);
            SendRequest.start();
        }
        else if(reqType == eFBRequestType.eRT_ShareFreeSpinCoupon.ordinal())
        {
            // ShareFreeSpinCoupon shows a ShareDialog, so it runs on the UI thread.
            sharedFacebookHoF.activity.runOnUiThread(new Runnable() {

                public void run()
                {
                    sharedFacebookHoF.ShareFreeSpinCoupon(request, reqID, reqType);
                }
            });
        }
        else if(reqType == eFBRequestType.eRT_ShareWheelOfFun.ordinal())
        {
            Thread SendRequest = new Thread(new Runnable() {

                public void run()
                {
                    sharedFacebookHoF.ShareWheelOfFun(request, reqID, reqType);
                }
            });
            SendRequest.setName("SendRequest");
            SendRequest.setPriority(Thread.MIN_PRIORITY);
            SendRequest.start();
        }
        else if(reqType == eFBRequestType.eRT_ShareFeed.ordinal() || reqType == eFBRequestType.eRT_ShareFeedWithDialog.ordinal())
        {
            // ShareFeed blocks on its batch and runs on this thread. ShareFeedWithDialog shows a
            // dialog, so this thread only posts it to the UI thread.
            Thread SendRequest = new Thread(new Runnable() {

                public void run()
                {
                    if (reqType == eFBRequestType.eRT_ShareFeed.ordinal())
                        sharedFacebookHoF.ShareFeed(request, reqID, reqType);
                    else
                        sharedFacebookHoF.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                sharedFacebookHoF.ShareFeedWithDialog(request, reqID, reqType);
                            }
                        });
                }
            });
            SendRequest.setName("SendRequest");
            SendRequest.setPriority(Thread.MIN_PRIORITY);
            SendRequest.start();
        }
    }

    /**
     * request must hold name, description, picture, link and caption. A missing key throws before
     * anything is sent and answers "JSONException! " plus the message. The Graph callback answers
     * "yes" whatever the response holds.
     */
    public void ShareWheelOfFun(String request, final int reqID, final int reqType)
    {
        if(!isExistsCurrentAccessToken()) {
            JniNetwork.nativeGetResponse("accessToken invalid", reqID);
            return;
        }
        try
        {
            JSONObject jsonObject = new JSONObject(request);

            Bundle params = new Bundle();
            params.putString("name", jsonObject.getString("name"));
            params.putString("description", jsonObject.getString("description"));
            params.putString("picture", jsonObject.getString("picture"));
            params.putString("link", jsonObject.getString("link"));
            params.putString("caption", jsonObject.getString("caption"));

            GraphRequestBatch batch = new GraphRequestBatch();
            GraphRequest requestFeed = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST, new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response)
                {
                    Log.i(TAG, response.toString());
                    JniNetwork.nativeGetResponse("yes", reqID);
                }
            });
            LogH.e(TAG, "GraphRequest API Version: " + requestFeed.getVersion());
            batch.add(requestFeed);

            batch.setTimeout(JniCommon.nativeGetServiceTimeoutMilliseconds());

            GraphRequest.executeBatchAndWait(batch);

        }
        catch (org.json.JSONException e)
        {
            e.printStackTrace();
            JniNetwork.nativeGetResponse("JSONException! " + e.getMessage(), reqID);
        }
    }

    /**
     * This blocks until done. The reply is the custom audience third-party id, "connection_timeout",
     * or an empty string when it is absent, the request fails otherwise or an exception is thrown.
     */
    public void GetAppUserId(String request, final int reqID) {

        // The app id comes from the native side, not from App_Id.
        String appId = JniSocial.nativeGetFacebookAppId();
        LogH.d(TAG, "try to get app user ID " + appId);

        try {
            GraphRequest graphRequest = GraphRequest.newCustomAudienceThirdPartyIdRequest(AccessToken.getCurrentAccessToken(), HOFActivity.GetHOFActivity(), appId, new GraphRequest.Callback() {

                @Override

                public void onCompleted(GraphResponse response) {
                    if (response.getError() != null) {
                        if (response.getError().getErrorMessage() != null) {
                            if (response.getError().getErrorMessage().compareTo("java.net.SocketTimeoutException") == 0) {
                                LogH.e(TAG, response.getError().getErrorMessage());
                                JniNetwork.nativeGetResponse("connection_timeout", reqID);
                                return;
                            }
                        }
                        JniNetwork.nativeGetResponse("", reqID);
                    } else {

                        String appUserId = null;
                        JSONObject jso = response.getJSONObject();
                        if (jso != null) {
                            if (!jso.isNull("custom_audience_third_party_id")) {
                                try {
                                    appUserId = jso.getString("custom_audience_third_party_id");
                                } catch (JSONException e) {
                                    LogH.e(TAG, "ERROR");
                                    JniNetwork.nativeGetResponse("", reqID);
                                }
                            }
                        }
                        // A missing or null custom_audience_third_party_id leaves appUserId null,
                        // and it is sent as the empty string.
                        if (appUserId == null) {
                            appUserId = "";
                        }

                        LogH.d(TAG, "app_user_id = " + appUserId);
                        JniNetwork.nativeGetResponse(appUserId, reqID);
                    }
                }
            });

            GraphRequestBatch batch = new GraphRequestBatch();
            LogH.e(TAG, "GraphRequest API Version: " + graphRequest.getVersion());
            batch.add(graphRequest);

            batch.setTimeout(JniCommon.nativeGetServiceTimeoutMilliseconds());

            GraphRequest.executeBatchAndWait(batch);
        } catch (IllegalStateException e) {
            LogH.e(TAG, "ERROR");
            JniNetwork.nativeGetResponse("", reqID);
        } catch (Exception e) {
            LogH.e(TAG, "ERROR");
            JniNetwork.nativeGetResponse("", reqID);
        }
    }

    /**
     * Stores the current SDK token and its expiry time in milliseconds under the two keys that
     * isSessionValid and getAccessToken read. Without a token nothing is written, yet true is
     * still returned.
     */
    public boolean saveSession() {
		/* save access token */
        if (isExistsCurrentAccessToken()) {
            SecureStorage.SaveStringParam("facebook-session-token", AccessToken.getCurrentAccessToken().getToken());
            SecureStorage.SaveLongParam("facebook-session-expires", AccessToken.getCurrentAccessToken().getExpires().getTime());
        }
        Log.i(TAG, "saveSession");
        return true;
    }

    /**
     * Moves a session kept in the "facebook-session" SharedPreferences into SecureStorage. The
     * access_token and expires values are copied (expires is 0 when absent), and the old file is
     * cleared. After that, calls find no token and return at once. Needs sharedFacebookHoF to be
     * set.
     */
    public static void checkOldStorage() {
        SharedPreferences oldSession = sharedFacebookHoF.activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);

        String oldToken = oldSession.getString("access_token", null);
        if (oldToken == null) {
            Log.i(TAG, "restore facebook-session not found");
            return;
        } else {
            Log.i(TAG, "restore facebook-session and migrate it");
        }

        SecureStorage.SaveStringParam("facebook-session-token", oldSession.getString("access_token", ""));
        SecureStorage.SaveLongParam("facebook-session-expires", oldSession.getLong("expires", 0));

        SharedPreferences.Editor editor = sharedFacebookHoF.activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * A session is valid when there is a stored token, a nonzero stored expiry and a current time
     * before that expiry. With expires 60000 ms ahead the session is valid; with 0 it never is.
     * The stored values decide, not the SDK's current token.
     */
    public static boolean isSessionValid() {
        checkOldStorage();

        String token = getAccessToken();
        long expires = SecureStorage.GetLongParam("facebook-session-expires", 0);
        boolean isTokenValid = false;

        if (token != "" && expires != 0 && System.currentTimeMillis() < expires) {
            isTokenValid = true;
        }

        if (isTokenValid) {
            Log.i(TAG, "access_token ok");
            Log.i(TAG, "expires: " + expires);
            Log.i(TAG, "System.currentTimeMillis(): " + System.currentTimeMillis());
            Log.i(TAG, "Session is Valid");
        } else {
            Log.i(TAG, "session is Invalid");
        }
        return isTokenValid;
    }

    /**
     * Returns the stored token, or the empty string when none is stored, after migrating any old
     * session.
     */
    public static String getAccessToken() {
        checkOldStorage();

        return SecureStorage.GetStringParam("facebook-session-token", "");

    }

    /**
     * Erases both session keys; saveSession writes them again after the next successful login.
     */
    public static void clearSession() {
        SecureStorage.EraseParam("facebook-session-token");
        SecureStorage.EraseParam("facebook-session-expires");
    }

    public static void FBAppEventsActivate() {
    }

    public static void FBAppEventsDeactivate() {
    }


    /**
     * @param level
     */
    public static void FBAppEventsLvlEvent(int level) {
        // Logs fb_mobile_level_achieved with fb_level as a long. The logger is tied to the current
        // token when one exists, and otherwise only to the activity. Only IllegalStateException is
        // caught, and it is reported through Sentry.
        try {
            AppEventsLogger logger = null;
            if (isExistsCurrentAccessToken()) {
                logger = AppEventsLogger.newLogger(HOFActivity.GetHOFActivity(), AccessToken.getCurrentAccessToken());
            } else {
                logger = AppEventsLogger.newLogger(HOFActivity.GetHOFActivity());
            }
            Bundle param = new Bundle();
            param.putLong("fb_level", level);
            logger.logEvent("fb_mobile_level_achieved", param);

        } catch (IllegalStateException e) {
            e.printStackTrace();
            SentryLogcatAdapter.e(TAG, "FBAppEventsLvlEvent error");
        }
    }

    /**
     * Logs a purchase in USD. BigDecimal.valueOf goes through Double.toString, so 4.99 becomes
     * exactly 4.99 rather than the binary expansion of the double.
     */
    public static void FBAppEventsPayEvent(double amount) {
        try {
            AppEventsLogger logger = null;
            if (isExistsCurrentAccessToken()) {
                logger = AppEventsLogger.newLogger(HOFActivity.GetHOFActivity(), AccessToken.getCurrentAccessToken());
            } else {
                logger = AppEventsLogger.newLogger(HOFActivity.GetHOFActivity());
            }

            logger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance("USD"));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d(TAG, "FBAppEventsPayEvent error");
        }
    }

    /**
     * Logs the custom event "FTD" with no parameters, choosing the logger the same way
     * FBAppEventsLvlEvent does.
     */
    public static void FBAppEventsFirstDeposite() {
        try {
            AppEventsLogger logger = null;
            if (isExistsCurrentAccessToken()) {
                logger = AppEventsLogger.newLogger(HOFActivity.GetHOFActivity(), AccessToken.getCurrentAccessToken());
            } else {
                logger = AppEventsLogger.newLogger(HOFActivity.GetHOFActivity());
            }

            logger.logEvent("FTD");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d(TAG, "FBAppEventsFirstDeposite error");
        }
    }

    /**
     * Checks only that the SDK has a current token. An expired token still counts, which is why
     * Login tests isExpired separately.
     */
    private static boolean isExistsCurrentAccessToken() {
        final AccessToken accToken = AccessToken.getCurrentAccessToken();
        if ((null == accToken)) {
            return false;
        }
        return true;
    }

    public static void inviteFriendsWithoutConnection(String s, String s1) {
    }

    /**
     * Synchronized on the class, so concurrent checks run one at a time. With needUpdateToken, a
     * token refresh is posted to the UI thread and the caller waits on s_permissionLock for up to
     * 5000 ms. When called on the UI thread itself, the refresh cannot run until that wait times
     * out. The match uses contains, so asking for "friends" is satisfied by "user_friends".
     */
    public static synchronized boolean CheckFacebookHasPermission(String permission, boolean needUpdateToken) {
        if (needUpdateToken) {
            Log.i(TAG, "Update access token before get permission");

            Log.i(TAG, "New Runnable: Update access token before get permission");
            final Runnable refreshTokenRun = new Runnable() {
                public void run() {
                    AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                        @Override
                        public void OnTokenRefreshed(AccessToken accessToken) {
                            Log.i(TAG, "CheckFacebookHasPermission Update Access token complete");
                            AccessToken.setCurrentAccessToken(accessToken);
                            synchronized (s_permissionLock) {
                                s_permissionLock.notify();
                            }
                        }

                        @Override
                        public void OnTokenRefreshFailed(FacebookException e) {
                            Log.i(TAG, "Error CheckFacebookHasPermission Update Access token failed");
                            synchronized (s_permissionLock) {
                                s_permissionLock.notify();
                            }
                        }
                    });
                }
            };
            try {

                // Wait up to 5 seconds for the token refresh on the UI thread
                synchronized (s_permissionLock) {
                    // The refresh is posted while the lock is held, and wait releases it. The
                    // callbacks' notify therefore cannot run before the wait starts and be missed.
                    HOFActivity.GetHOFActivity().runOnUiThread(refreshTokenRun);
                    s_permissionLock.wait(5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (isExistsCurrentAccessToken())
        {
            Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
            for (String perm : permissions) {
                if (perm.contains(permission)) {
                    LogH.d(TAG, "granted " + permission);
                    return true;
                }
            }
        }
        else
        {
            LogH.w(TAG, "not granted " + permission);
            return false;
        }


        LogH.w(TAG, "not granted " + permission);
        return false;
    }

    /**
     * Monitor shared between CheckFacebookHasPermission's wait and the refresh callbacks' notify.
     */
    static Object s_permissionLock = new Object();

    /**
     * With a token, reads /me/permissions on a worker thread and reports each permission whose
     * status is "declined", ignoring case, through nativeSetDeclinedPermission. Whenever the JSON
     * body exists, nativeDeclinedPermissionReceived follows, even if parsing stopped early with a
     * JSONException. A response without a JSON body is only logged.
     */
    public static void CheckDeclinedPermission(){
        if(!isExistsCurrentAccessToken())
            return;

        Thread SendRequest = new Thread(new Runnable() {
            public void run() {
                final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),"/me/permissions", null, HttpMethod.GET, new GraphRequest.Callback() {

                    @Override

                    public void onCompleted(GraphResponse response) {
                        if (response.getJSONObject() != null) {
                            JSONObject jsonObject = response.getJSONObject();
                            try
                            {
                                LogH.i("FacebookRequests", "CheckDeclinedPermission=" + jsonObject.toString());

                                JSONArray array = jsonObject.getJSONArray("data");

                                for (int i=0; i<array.length(); i++)
                                {
                                    JSONObject listObject = array.getJSONObject(i);

                                    if (listObject.getString("status").equalsIgnoreCase("declined"))
                                    {
                                        JniSocial.nativeSetDeclinedPermission(listObject.getString("permission"));
                                    }

                                }
                            }
                            catch (org.json.JSONException e)
                            {
                                e.printStackTrace();
                            }

                            JniSocial.nativeDeclinedPermissionReceived();

                        } else {
                            LogH.e("FacebookRequests", "CheckDeclinedPermission complete with error");
                        }

                    }
                });
                LogH.e("FacebookRequests", "GraphRequest API Version: " + request.getVersion());
                GraphRequest.executeAndWait(request);
            }});

        SendRequest.setName("CheckDeclinedPermission");
        SendRequest.setPriority(Thread.MIN_PRIORITY);
        SendRequest.start();
    }

    /**
     * Forwards activity results to callbackManager; the login, game-request and share-dialog
     * callbacks fire only through this. It does nothing before Init.
     */
    public void CallbackManagerActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Looks up the Facebook app's package; a NameNotFoundException means it is not installed.
     */
    public static boolean checkFBapplicationInstalled() {
        PackageManager pm = HOFActivity.GetHOFActivity().getPackageManager();
        boolean installed;
        try {
            pm.getApplicationInfo("com.facebook.katana", 0);
            Log.i("info", "FB app Exisxts");
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("info", "FB app not FOUND");
            installed = false;
        }
        return installed;
    }

    /**
     * A result with the stored share request code and RESULT_CANCELED answers "yes" for the stored
     * share id; any other result is only logged. The share state is not reset here.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode = " + requestCode + " resultCode=" + resultCode);
        if( s_feed_requestCode == requestCode && resultCode == Activity.RESULT_CANCELED){
            JniNetwork.nativeGetResponse("yes", s_feed_request_id);
        }
    }

    /**
     * Asks the SDK for a deferred app link for App_Id. A target URI is passed to the native side
     * for parsing, and the argument bundle is only logged. A NullPointerException, such as one
     * from a null sharedFacebookHoF, is caught and logged.
     */
    private static void fetchDeferredLink(){
        try
        {
            AppLinkData.fetchDeferredAppLinkData( sharedFacebookHoF.activity.getApplicationContext(),
                    App_Id, new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            if( appLinkData != null ) {

                                Uri targetUri = appLinkData.getTargetUri();
                                if( targetUri != null ) {
                                    String targetUrl = targetUri.toString();
                                    LogH.i(TAG, "appLinkData TargetUri: " + targetUrl);

                                    JniSocial.nativeParseDefferedFBLink(targetUrl);
                                }
                                else{
                                    LogH.e(TAG, "appLinkData TargetUri is empty");
                                }
                                Bundle arguments = appLinkData.getArgumentBundle();
                                if( arguments != null ) {
                                    LogH.i(TAG, "appLinkData arguments: " + arguments.toString());
                                }

                            }
                            else {
                                LogH.w(TAG, "appLinkData is NULL");
                            }
                        }
                    }
            );
        } catch (NullPointerException e)
        {
            LogH.e(TAG, "appLinkData Error on get Deferred link");
            e.printStackTrace();
        }
    }

}
