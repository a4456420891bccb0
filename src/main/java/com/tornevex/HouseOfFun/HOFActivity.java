/*
 * Hosts the game: a static initializer loads the native "hof" library, and onCreate then detects
 * PC-like devices, configures Sentry, picks billing and update backends through TargetsManager,
 * inflates the layout that holds the GameSurfaceView, wires the VOGL overlay manager to it and
 * registers push messaging for the store target. Lifecycle callbacks pass pause, resume and stop
 * on to the surface view, the billing objects, the VOGL manager and native code, and most of them
 * return at once when the library failed to load. Many static methods work through the single
 * instance kept in sharedHOFActivity, which onCreate must have set, and many hand their work to
 * the UI thread with runOnUiThread. The rest covers Sentry and Firebase reporting, push payload
 * parsing, purchase routing and age verification per store target.
 */
package com.tornevex.HouseOfFun;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.AnanasApplication;
import com.AnanasFramework.DeviceSensors;
import com.AnanasFramework.Parallax;
import com.AnanasFramework.TextField;
import com.amazon.device.messaging.ADM;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.instantapps.InstantApps;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.JniInterface;
import com.tornevex.HouseOfFun.Jni.JniPurchases;
import com.tornevex.HouseOfFun.Jni.JniSocial;
import com.tornevex.HouseOfFun.Requests.FacebookRequests;
import com.tornevex.HouseOfFun.Requests.HttpRequests;
import com.tornevex.HouseOfFun.Targets.AndroidBillingBase;
import com.tornevex.HouseOfFun.Targets.AndroidUpdateBase;
import com.tornevex.HouseOfFun.Targets.GooglePlayBilling;
import com.tornevex.HouseOfFun.Targets.TargetsManager;
import com.tornevex.HouseOfFun.util.AgeSignalsHelper;
import com.tornevex.HouseOfFun.util.AmazonAgeVerificationHelper;
import com.tornevex.HouseOfFun.util.AmazonIap;
import com.tornevex.HouseOfFun.util.AnanasChrono;
import com.tornevex.HouseOfFun.util.Android17MemorySupport;
import com.tornevex.HouseOfFun.util.BackupStorage;
import com.tornevex.HouseOfFun.util.SamsungAgeVerificationHelper;
import com.tornevex.HouseOfFun.vogl.VOGLManager;
import com.tornevex.HouseOfFun.vogl.WebViewOGL;

import io.sentry.Attachment;
import io.sentry.Breadcrumb;
import io.sentry.Hint;
import io.sentry.ITransaction;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.Span;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.protocol.User;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class HOFActivity extends AppCompatActivity implements MainLayout.Listener, ProviderInstaller.ProviderInstallListener {

    public static final String mTestflightAppToken = "YOUR_TESTFLIGHT_APP_TOKEN";

    // Error loading library flag
    static boolean errorLoadLibrary = true;
    /**
     * Starts with a generic message; each catch in the static block below replaces it with the
     * exception text, and onCreate reports it through SentryLogCrash when errorLoadLibrary is
     * still set outside an instant app.
     */
    static String errorLoadLibraryReason = "Failed to load native library.";

    // Flag for PC-like mode
    private boolean m_isPC = false;
    /**
     * Set in onCreate from the HPE_EXPERIENCE system feature; whenever it is true m_isPC is also
     * set, so the Google Play PC case is a subset of PC-like mode.
     */
    private boolean m_isGooglePlayPC = false;

    // PC-like mode. Get public flag
    public static boolean GetIsPC() {return sharedHOFActivity.m_isPC;}
    /**
     * Both getters read fields of sharedHOFActivity, so they only work after onCreate has stored
     * the instance; FinishLoading relies on GetIsPC to choose the main_pc layout.
     */
    public static boolean GetIsGooglePlayPC() {return sharedHOFActivity.m_isGooglePlayPC;}


    /**
     * Built only in onCreate on the Amazon target and left null everywhere else, so code that
     * touches it is reached under an IsAmazon check or tests it for null first.
     */
    AmazonIap m_amazonBilling;

    // Load native library during class loading.
    static {
        // Runs once when the class is initialized, before any activity instance exists;
        // AnanasChrono.start and tick bracket the load so its duration is recorded under the same
        // label.
        AnanasChrono.start("load hof.so library");

        try {
            // On success errorLoadLibrary is cleared; on failure the flag stays true and the three
            // catches only record the reason and log it, so class initialization itself does not
            // fail for these exception types.
            System.loadLibrary("hof");
            errorLoadLibrary = false;
            AnanasChrono.tick("load hof.so library", "Completed", true);
        } catch (UnsatisfiedLinkError e) {
            errorLoadLibraryReason = "Failed to load native library: " + e.toString();
            SentryLogcatAdapter.e("Error loading libHOf", e.toString());
        } catch (NullPointerException e) {
            errorLoadLibraryReason = "Failed to load native library: " + e.toString();
            SentryLogcatAdapter.e("Error loading libHOf", e.toString());
        } catch (Exception e) {
            errorLoadLibraryReason = "Failed to load native library: " + e.toString();
            SentryLogcatAdapter.e("Error loading libHOf", e.toString());
        }
    }

    /**
     * Assigned in onCreate and not cleared in this class; onDestroy ends the process instead, so a
     * new process starts with it null again.
     */
    private static HOFActivity sharedHOFActivity = null;
    private static RelativeLayout m_mainLayout = null;
    /**
     * Created eagerly at class initialization and not reassigned, so the static VOGL wrappers
     * below never see it null; onCreate later supplies the context and the render view it draws
     * into.
     */
    private static VOGLManager m_VOGLManager = new VOGLManager();
    /**
     * Stays null until FinishLoading creates it, and remains null when onCreate returns early,
     * which is why the back, key, motion and focus handlers test it before use.
     */
    private static GameSurfaceView gameSurfaceView = null;
    public static HOFActivity GetHOFActivity() { return sharedHOFActivity; }

    public static VOGLManager GetVOGLManager() {return m_VOGLManager;}
    public static GameSurfaceView GetSurfaceView() {return gameSurfaceView;}

    private static void SetSurfaceView(GameSurfaceView surfaceView){gameSurfaceView = surfaceView;}

    /**
     * Built by CreateFullPath as the chosen files directory followed by "assets/", with the
     * trailing slash included so callers can append file names directly.
     */
    private static String FULL_PATH;
    public static String G_Uid, G_Digest, G_Session;
    /**
     * Raised by RestoreBilling and consumed by Update, which waits for a suitable top scene before
     * running the restore and clears the flag first so one request triggers one restore.
     */
    boolean m_needRestoreBilling = false;
    boolean m_needInstallProvider = true;
    public static String ConversionData = "";

    public static boolean DestrApp = false;
    public static boolean m_isNeedUpdateBalance = false;
    /**
     * Filled once by delayedOnCreate from WebSettings; stays empty if that call throws or if
     * GetUserAgent is read before the posted task runs.
     */
    private String UserAgent = "";

    public static String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Set only when the ADM class can be loaded by name in onCreate on the Amazon target;
     * GetParseStatus and SetNotificationStatus use it to avoid calling the ADM handler when the
     * class is absent.
     */
    private static boolean ADMAvailable = false;

    /**
     * m_androidBilling and m_androidUpdate come from TargetsManager in onCreate; m_prasBilling is
     * fetched only on the Google Play target, so other targets keep it null and its uses below
     * check for that.
     */
    AndroidBillingBase m_androidBilling = null;
    AndroidBillingBase m_prasBilling = null;
    AndroidUpdateBase m_androidUpdate = null;

    /**
     * Created in delayedOnCreate, after onCreate returns, and given requestPermissionLauncher so
     * it can ask for the notification permission.
     */
    private NotificationHelper m_notificationHelper;
    public HttpRequests HttRequestObj = null;
    /**
     * Both are initialized on each resume by delayedOnResume and stopped in onPause, so sensor
     * tracking only runs while the activity is in the foreground.
     */
    private Parallax m_parallax = new Parallax();
    private DeviceSensors m_deviceSensors = new DeviceSensors();

    /**
     * Reads the instance field through sharedHOFActivity, so it returns an empty string until
     * delayedOnCreate has filled it.
     */
    public static String GetUserAgent(){
        return sharedHOFActivity.UserAgent;

    }
    public static String GetFullPath() {
        return FULL_PATH;
    }

    public static String GetConversionData()
    {
        return ConversionData;
    }

    public static void ExitApplicationHOF() //can called from any native implemented thread
    {
        // Only sets the static flag; nothing in this method touches views or the activity, which
        // is why any thread may call it.
        DestrApp = true;
    }

    public static void SetUID(String uid) {
        G_Uid = uid;
    }

    public static String GetUID() {
        return G_Uid;
    }

    public static void SetDigest(String digest) {
        G_Digest = digest;
    }

    public static String GetDigest() {
        return G_Digest;
    }

    public static void SetSession(String session) {
        G_Session = session;
    }

    public static String GetSession() {
        return G_Session;
    }

    public static RelativeLayout GetMainLayout() {
        return m_mainLayout;
    }

    /**
     * Also read inside the Sentry options in onCreate, where it chooses the environment name and
     * the trace sample rate.
     */
    public static boolean isDISTRIBUTION() {
        return TargetsManager.Get().IsProduction();
    }

    //**********************************************************************************************

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Order matters here: PC detection and Sentry setup run before super.onCreate, the native
        // library check runs before anything that calls into the game, and FinishLoading must run
        // before the VOGL manager is given the surface view. Every failure branch reports to
        // Sentry and returns, leaving the content view unset and gameSurfaceView null.
        AnanasChrono.start("onCreate");

        try {
            PackageManager pm = getPackageManager();
            // A device counts as PC-like when it reports either of the two system features; the
            // Google Play PC feature also switches on its own native mode on top of the general PC
            // mode.
            m_isGooglePlayPC = pm.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");

            if (pm.hasSystemFeature("org.chromium.arc.device_management") || m_isGooglePlayPC)
            {
                JniInterface.EnablePCMode();

                if(m_isGooglePlayPC == true)
                {
                    JniInterface.EnableGooglePlayPCMode();
                }

                m_isPC = true;
                LogH.w("enable pc like mode, google play pc: " + m_isGooglePlayPC);
            }
            else
            {
                LogH.w("not enable pc like mode");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try
        {
            // Themes without an action bar return null here, so the hide is skipped instead of
            // throwing.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            } else {
                LogH.w("ActionBar is null, skip hide");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Stored before TargetsManager.Init and the rest of setup so that static getters used
        // during initialization resolve to this instance.
        sharedHOFActivity = this;
        AnanasApplication.setActivity(this);

        TargetsManager.Get().Init( this);

        FacebookRequests.App_Id = TargetsManager.Get().GetFacebookAppID();

        // The DSN is chosen by store target, checked in the order Amazon, PrasVip, PrasRegular,
        // Samsung, with the default for any other target. In production about 1 in 100
        // transactions is sampled (0.01), in development every one (1.0), and an ANR is reported
        // after 5000 ms without a main-thread response.
        SentryAndroid.init(this,
        options -> {
            final String sentryDsn;
            TargetsManager manager = TargetsManager.Get();
            if (manager.IsAmazon()) {
                sentryDsn = "http://YOUR_SENTRY_DSN_AMAZON@localhost/0";
            } else if (manager.IsPrasVip()) {
                sentryDsn = "http://YOUR_SENTRY_DSN_PRAS_VIP@localhost/0";
            } else if (manager.IsPrasRegular()) {
                sentryDsn = "http://YOUR_SENTRY_DSN_PRAS_REGULAR@localhost/0";
            } else if (manager.IsSamsung()) {
                sentryDsn = "http://YOUR_SENTRY_DSN_SAMSUNG@localhost/0";
            } else {
                sentryDsn = "http://YOUR_SENTRY_DSN_DEFAULT@localhost/0";
            }
            options.setDsn(sentryDsn);
            options.setEnvironment(isDISTRIBUTION() ? "production" : "development");
            options.setDebug(false);
            options.setMaxBreadcrumbs(30);
            options.setAttachScreenshot(true);
            options.setAnrEnabled(true);
            options.setSendDefaultPii(true);
            options.setAnrTimeoutIntervalMillis(5000);
            options.setRelease(Utility.GetVersionName());
            options.setTracesSampleRate(isDISTRIBUTION() ? 0.01 : 1.0);
            // Add a callback that will be used before the event is sent to Sentry.
            // With this callback, you can modify the event or, when returning null, also discard the event.
            options.setBeforeSend(
                    (SentryEvent event, Hint hint) -> {
                        // Events tied to a transaction are dropped unless that transaction is
                        // named "login"; events with no transaction pass through. For example an
                        // event from a transaction named "lobby" is discarded, one from "login" is
                        // sent, and a plain crash with no transaction is sent.
                        if (event.getTransaction() != null && !event.getTransaction().equals("login")) {
                            return null;
                        }
                        return event;
                    });
        });

        // super.onCreate runs after SentryAndroid.init so errors raised during activity creation
        // can already be reported.
        super.onCreate(savedInstanceState);

        try {
            // Failure here is only logged; the activity continues without the edge-to-edge layout.
            EdgeToEdge.enable(this);
        } catch (Exception e) {
            LogH.w("EdgeToEdge.enable() failed: " + e.getMessage());
        }

        // While the game view exists, back is handed to it. Otherwise the callback disables
        // itself, re-dispatches so the default back handling runs instead of looping into this
        // same callback, and then re-enables itself for later presses.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(gameSurfaceView != null) {
                    gameSurfaceView.pressBack();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // Instant apps skip this check. Returning here leaves no content view and a null
        // gameSurfaceView, and the lifecycle callbacks below also see errorLoadLibrary and return
        // early.
        if (!TargetsManager.Get().IsInstantApp() && errorLoadLibrary){

            String[] stackTrace = {"HofActivity::onCreate::errorLoadLibrary"};
            SentryLogCrash("ErrorLoadLibrary", errorLoadLibraryReason, stackTrace);
            return;
        }


        // Platform type is set up before the billing and update getters below, which read from
        // TargetsManager.
        TargetsManager.Get().SetupPlatformType();

        m_androidBilling = TargetsManager.Get().GetBilling();
        m_androidUpdate = TargetsManager.Get().GetUpdate();

        if(TargetsManager.Get().IsGooglePlay()){

            m_prasBilling = TargetsManager.Get().GetPrasBilling();

            // Restore is disabled on the second backend; Update still calls its checkInventory
            // when RestoreBilling requests a restore.
            m_prasBilling.SetRestoreEnabled(false);
        }
        if (TargetsManager.Get().IsAmazon())
        {
            // Low-resolution devices on the Amazon target get an exit dialog and a Sentry report,
            // and setup stops here.
            if (Device.GetIsLowRes()) {
                Utility.ShowAlertDialogExit("Your device is not supported by this application");

                String[] stackTrace = {"HofActivity::onCreate::_GetIsLowRes"};
                SentryLogCrash("GetIsLowRes", "Your device is not supported by this application.", stackTrace);

                return;
            }
        }

        // CreateFullPath shows its own exit dialog on failure, so this branch only reports to
        // Sentry and stops setup.
        if (!CreateFullPath()) {
            String[] stackTrace = {"HofActivity::onCreate::_CreateFullPath"};
            SentryLogCrash("_CreateFullPath", "CreateFullPath is failed.", stackTrace);
            return;
        }

        if (!Device.GerIsSDCardReady()) {
            String[] stackTrace = {"HofActivity::onCreate::_GerIsSDCardReady"};
            SentryLogCrash("GerIsSDCardReady", "GerIsSDCardReady is failed.", stackTrace);
            return;
        }

        new FacebookRequests(this);

        HttRequestObj = new HttpRequests(this);

        // Sets the content view and creates gameSurfaceView; the VOGL setup further down
        // dereferences gameSurfaceView.view and the OpenGL_View, so this call must come before it.
        FinishLoading();

        setupAndroid17MemorySupport();

        final Intent intent = getIntent();

        // The launch intent is handled with startup set to true, so a gift claimed from a
        // notification uses the on-start native call; a data URI is passed to native code as the
        // launch link and any open invite is closed.
        if (intent != null)
        {
            CheckDeleteNotification(intent.getExtras());
            CheckAutomation(intent.getExtras());
            ProcessNotifications(intent, true);

            if (intent.getData() != null) {
                String uri = intent.getData().toString();
                JniSocial.nativeLaunchByUrl(uri);

                FacebookRequests.closeInvite();
                LogH.d("FacebookRequests", "launch app with link: " + uri);
            }
        }

        // The Amazon target sets up Amazon IAP and ADM push; every other target starts FCM
        // registration instead.
        if(TargetsManager.Get().IsAmazon())
        {
            m_amazonBilling = new AmazonIap();
            m_amazonBilling.setupIAPOnCreate(this);

            //check ADM available or not
            Log.i("ADM", "Check is ADM available");
            try {
                // Loading the class by name probes whether the ADM library is present on the
                // device; ClassNotFoundException leaves ADMAvailable false and skips registration.
                Class.forName("com.amazon.device.messaging.ADM");
                ADMAvailable = true;
            }
            catch (ClassNotFoundException e) {
                Log.i("ADM", "ADM unavailable. error=" + e.getException() );
            }
            if(ADMAvailable)
            {
                Log.i("ADM", "ADM available");
                ADM adm = new ADM(this);
                HOFADMMessageHandler.s_ADM = adm;

                // A null registration ID means the device has not registered yet, so registration
                // is started; an existing ID is only logged.
                if(adm.getRegistrationId() == null)
                {
                    Log.i("ADM", "adm.startRegister");
                    adm.startRegister();
                }
                else
                {
                    Log.i("ADM", "onRegistered = " + adm.getRegistrationId() );
                }
            }
        }
        else
        {
            FCMRegistrator.Get(this).Start();
        }
        // Creates Views of VOGL class
        m_VOGLManager.SetContext(findViewById(R.id.OpenGL_View).getContext());
        // gameSurfaceView is non-null at this point because FinishLoading ran above and every
        // earlier exit returns before reaching here.
        m_VOGLManager.SetRender(gameSurfaceView.view);
        // Delayed methods
        delayedOnCreate();

        try {
            // Keyboard changes are forwarded as action 0 with the frame height while visible and 0
            // when hidden; for example a 640.7 px frame is sent as 640 after the int cast, and
            // hiding sends 0.
            KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener() {
                @Override
                public void onToggleSoftKeyboard(boolean isVisible, float frameHeight) {
                    onSoftKeyboardShowAction(0, isVisible ? (int) frameHeight : 0);
                    Log.d("keyboard", "keyboard visible: " + isVisible);
                }
            });
            // Any failure while installing the listener or setting the input mode is printed and
            // ignored, so onCreate still finishes.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }catch (Exception e){e.printStackTrace();}
        AnanasChrono.tick("onCreate", "Completed", true);

    }

    /**
     * Posts to a Handler on the current thread's looper, so this work runs on the UI thread after
     * onCreate has returned; it ends with Resume so the game view is resumed once the deferred
     * setup is done.
     */
    private void delayedOnCreate() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                AnanasChrono.tick("onCreate", "Run delayed methods.");

                // requestPermissionLauncher is a field initializer, so it is already registered by
                // the time this helper receives it.
                m_notificationHelper = new NotificationHelper(getApplicationContext(), GetHOFActivity(), requestPermissionLauncher);
                try
                {

                    // Referrer setup failures are printed and ignored; m_hofInstallReferrer then
                    // stays null.
                    m_hofInstallReferrer = new HOFInstallReferrerListener(getApplicationContext());

                }catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    // Version name and code are read only for logging; a missing package is
                    // printed and ignored.
                    PackageInfo pInfo = sharedHOFActivity.getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;
                    int verCode = pInfo.versionCode;
                    android.util.Log.i("app_info", "app version=" + version);
                    android.util.Log.i("app_info", "app versionCode=" + verCode);
                }
                catch(PackageManager.NameNotFoundException ex){
                    ex.printStackTrace();
                }
                try {
                    // single time access UserAgent
                    UserAgent = WebSettings.getDefaultUserAgent(sharedHOFActivity);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                } catch (AndroidRuntimeException e) {
                    e.printStackTrace();
                }

                // hofReceiver is registered once per action, each with its own filter, but its
                // onReceive only reacts to ACTION_UMS_CONNECTED; the other actions arrive and are
                // ignored. The connectivity receiver gets its own instance.
                RegisterReceiver(hofReceiver, new IntentFilter(Intent.ACTION_UMS_CONNECTED));
                RegisterReceiver(hofReceiver, new IntentFilter(Intent.ACTION_UMS_DISCONNECTED));
                RegisterReceiver(hofReceiver, new IntentFilter(Intent.ACTION_MEDIA_SHARED));
                RegisterReceiver(hofReceiver, new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED));
                RegisterReceiver(hofReceiver, new IntentFilter(Intent.ACTION_MEDIA_MOUNTED));
                RegisterReceiver(hofReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
                RegisterReceiver(hofReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
                RegisterReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                // Shortcut creation and first-launch events are skipped in instant apps.
                if (!TargetsManager.Get().IsInstantApp()) {
                    Utility.ShortcutCreate(getString(R.string.app_name));
                    firstLaunchEvents();
                }


                AnanasChrono.tick("onCreate", "Run delayed methods. Completed", true);

                // Runs last so the surface view resumes only after the deferred setup has
                // finished.
                Resume();
            }
        });
    }

    private void RegisterReceiver(@NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter)
    {
        // SDK levels above TIRAMISU (33), meaning API 34 and later, take the three-argument form
        // with RECEIVER_NOT_EXPORTED, since Android 14 expects an explicit export flag for
        // context-registered receivers; API 33 and below use the two-argument form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)  // Android 14 and above
        {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart, onStart, onResume, onPause, onStop and onDestroy all return early when the
        // native library failed to load, since onCreate stopped before creating the objects they
        // would touch.
        if (errorLoadLibrary) return;

        // Restarting after a stop restarts the surface view that onStop stopped.
        if(gameSurfaceView != null)
            gameSurfaceView.Start();
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (errorLoadLibrary) return;
        // Without storage ready, the billing and update objects are not started.
        if (!Device.GerIsSDCardReady()){return;}

        // Each backend is started only if onCreate created it.
        if (m_androidBilling != null)
            m_androidBilling.onStart(this);
        if(m_prasBilling != null)
            m_prasBilling.onStart(this);
        if(m_androidUpdate != null)
            m_androidUpdate.onStart(this);

        try
        {
            // Failures getting the advertising ID are logged and do not stop onStart.
            Utility.InitializeAdvertisingID();
        }
        catch (Exception e)
        {
            LogH.w("Failed to retrive source");
            e.printStackTrace();
        }

        AnanasChrono.tick("onStart", "Completed");
    }

    /**
     * Shared by onResume, onPause and onWindowFocusChanged so that Pause and Resume alternate:
     * focus loss and onPause both try to pause, and whichever runs first sets the flag so the
     * other skips. For example onPause sets it true, a later focus loss sees true and does not
     * call Pause again, and onResume then resumes and clears it.
     */
    private boolean m_isPause = false;

    /**
     * Sensor start and notification clearing are posted to the looper, so they run after onResume
     * has returned.
     */
    private void delayedOnResume() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                AnanasChrono.tick("onResume", "Run delayed methods.");

                m_parallax.Init();
                m_deviceSensors.Init();

                FCMNotificationHelper.ClearNotificationList(sharedHOFActivity);

                AnanasChrono.tick("onResume", "Run delayed methods. Completed");
            }
        });
    }

    @Override
    protected void onResume() {
        AnanasChrono.start("onResume");
        super.onResume();
        // Returns right after super.onResume when the library is missing, so no game code runs.
        if (errorLoadLibrary) return;

        // Delayed on resume
        delayedOnResume();

        if (TargetsManager.Get().IsPlayphone()) {
            PlayPhone.GetPlayPhone().onResume();
        }

        // Forces the window's soft input hidden and closes any in-game text field keyboard on each
        // resume.
        HideKeyboard();
        TextField.HideKeyboard();
        Alarm.SetIsHofActive(true);
        FCMNotificationHelper.SetIsHofActive(true);
        if(!TargetsManager.Get().IsInstantApp()) {
            FacebookRequests.FBAppEventsActivate();
        }

        // The foreground flags for Alarm and FCM are set before this storage check, so they are
        // updated even when storage is not ready.
        if (!Device.GerIsSDCardReady()){return;}

        // Non-Amazon targets lock to sensor landscape on each resume. On Amazon the purchase state
        // goes from Started to AmazonDialogOpened in onPause and to MustAbort in onStop; here a
        // MustAbort purchase is aborted, then the state is reset to None. A purchase whose store
        // dialog was open when the activity stopped is therefore cancelled on return.
        if(!TargetsManager.Get().IsAmazon())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Device.CheckScreenOrientation();
        }
        else
        {
            AmazonGameCircle.Init();
            if(m_amazonBilling != null && m_amazonBilling.getAIPState() == AmazonIap.eAmazonIAP.eAIP_MustAbort)
            {
                m_amazonBilling.abortAfterMinimize();
            }

            if(m_amazonBilling != null)
            {
                m_amazonBilling.setAIPState(AmazonIap.eAmazonIAP.eAIP_None);
            }
        }

        // Resumes the game only if a pause was recorded, so a resume already done by a focus
        // change is not repeated.
        if(m_isPause) {
            Resume();
            m_isPause = false;
        }
        // Resume OpenGL
        if(m_VOGLManager != null) {
            m_VOGLManager.onResume();
        }


        // BackupStorage is initialized on every resume, not only in onCreate.
        BackupStorage.init(this);

        // AutomationHelper exists only after CheckAutomation created it from a launch extra, so it
        // is null in normal runs.
        if (AutomationHelper.Get() != null)
        {
            AutomationHelper.Get().onResume();
        }

        AnanasChrono.tick("onResume", "Completed");
    }
    @Override
    public void onPause() {
        AnanasChrono.start("pause");
        super.onPause();
        // Same early exit as onResume; super.onPause has already run.
        if (errorLoadLibrary) return;

        if(!TargetsManager.Get().IsInstantApp()) {
            FacebookRequests.FBAppEventsDeactivate();
        }
        if (TargetsManager.Get().IsPlayphone()) {
            PlayPhone.GetPlayPhone().onPause();
        }

        Alarm.SetIsHofActive(false);
        FCMNotificationHelper.SetIsHofActive(false);
        m_parallax.StopTrack();
        // Sensor and parallax tracking stop here and restart in delayedOnResume.
        DeviceSensors.Stop();

        if(!TargetsManager.Get().IsAmazon())
        {
            // Only this orientation check catches these two exception types; the same call in
            // onResume and onWindowFocusChanged is not wrapped.
            try {
                Device.CheckScreenOrientation();
            }catch (SecurityException | IllegalStateException e){e.printStackTrace();}
        }
        else
        {
            // A purchase in progress when the activity pauses is marked as having its store dialog
            // open; onStop and onResume continue this state sequence.
            if(m_amazonBilling != null && m_amazonBilling.getAIPState() == AmazonIap.eAmazonIAP.eAIP_Started)
            {
                LogH.d("Amazon purchase is processing");
                m_amazonBilling.setAIPState(AmazonIap.eAmazonIAP.eAIP_AmazonDialogOpened);
            }

            AmazonGameCircle.Pause();
        }

        // Pauses the game once; if focus loss already paused it, m_isPause is set and this is
        // skipped.
        if (!m_isPause) {
            Pause();
            m_isPause = true;
        }

        if (AutomationHelper.Get() != null)
        {
            AutomationHelper.Get().onPause();
        }

        AnanasChrono.tick("pause", "onPause");
        // Pause OpenGL
        if(m_VOGLManager != null) {
            // The VOGL overlay views are paused after the game itself.
            m_VOGLManager.onPause();
        }
    }

    @Override
    protected void onStop() {
        AnanasChrono.start("stop");
        super.onStop();
        if (errorLoadLibrary) return;
        // Same storage guard as onStart, so the stops below pair with the starts there.
        if (!Device.GerIsSDCardReady()){return;}

        if(m_amazonBilling!= null)
        {
            if(TargetsManager.Get().IsAmazon())
            {
                // The dialog-opened state turns into MustAbort here because the activity went
                // fully into the background while the store dialog was up; onResume aborts that
                // purchase.
                if(m_amazonBilling.getAIPState() == AmazonIap.eAmazonIAP.eAIP_AmazonDialogOpened)
                {
                    m_amazonBilling.setAIPState(AmazonIap.eAmazonIAP.eAIP_MustAbort);
                    LogH.w("Amazon store could be launched ");
                }
            }
        }
        // Billing is stopped only when purchases are not enabled; when enabled it stays active
        // across the stop.
        if (!m_androidBilling.IsPurchaseEnabled()) {
            m_androidBilling.onStop();
        }

        // UnsatisfiedLinkError from stopping the surface view is printed and ignored.
        try {if(gameSurfaceView != null) gameSurfaceView.Stop();}catch(UnsatisfiedLinkError e){e.printStackTrace();}
        AnanasChrono.tick("stop", "onStop");
    }
    @Override
    public void onDestroy() {
        // Removes the memory support hooks and then ends the process, so the next launch starts
        // with fresh static state such as sharedHOFActivity and the Sentry transaction map.
        super.onDestroy();
        if (errorLoadLibrary) return;

        // Uninstall Android 17 memory support before process termination
        if (m_android17MemorySupport != null) {
            try {
                m_android17MemorySupport.uninstall();
            } catch (Throwable t) {
                LogH.w("Android17MemorySupport.uninstall failed: " + t);
            }
            m_android17MemorySupport = null;
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onLowMemory() {
        // Forwards straight to native code on every low-memory callback.
        super.onLowMemory();
        LogH.w();
        JniInterface.nativeOnLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogH.w("onTrimMemory level: " + level);

        // UI_HIDDEN (20) and every level from BACKGROUND (40) upward notify native code; the
        // running levels 5, 10 and 15 are only logged. For example level 15 does nothing more,
        // while level 60 sends the reason "onTrimMemory(BACKGROUND:60)".
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            notifyNativeLowMemory("onTrimMemory(UI_HIDDEN)");
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            notifyNativeLowMemory("onTrimMemory(BACKGROUND:" + level + ")");
        }
    }

    /**
     * Holds the hooks returned by Android17MemorySupport.install, or null when the SDK is below S
     * or installation threw.
     */
    private Android17MemorySupport m_android17MemorySupport;
    private boolean m_android17MemorySupportInitialized = false;

    /**
     * Runs once per activity: the flag is set even when install throws, so a failed install is not
     * retried. Devices below API 31 (S) return before the flag is set. Each callback reason is
     * logged and passed to notifyNativeLowMemory.
     */
    private void setupAndroid17MemorySupport() {
        // Prevent multiple initializations
        if (m_android17MemorySupportInitialized) {
            LogH.w("setupAndroid17MemorySupport: Already initialized, skipping");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        LogH.w("setupAndroid17MemorySupport: Initializing (first time)");

        try {
            m_android17MemorySupport = Android17MemorySupport.install(this, reason -> {
                LogH.w("Android17MemorySupport callback: " + reason);
                notifyNativeLowMemory(reason);
            });
        } catch (Throwable t) {
            m_android17MemorySupport = null;
            LogH.w("setupAndroid17MemorySupport failed: " + t);
        }

        m_android17MemorySupportInitialized = true;
        LogH.w("setupAndroid17MemorySupport: Initialization complete");
    }

    /**
     * Catches UnsatisfiedLinkError so memory callbacks that arrive while the native method is not
     * linked are logged instead of crashing.
     */
    private void notifyNativeLowMemory(String reason) {
        try {
            LogH.w("notifyNativeLowMemory from " + reason);
            JniInterface.nativeOnLowMemory();
        } catch (UnsatisfiedLinkError e) {
            LogH.w("nativeOnLowMemory skipped (" + reason + "): " + e.getMessage());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus loss cancels any gamepad pointer and pauses the game; focus gain gives focus back
        // to the game view and resumes it, using m_isPause so the work done by onPause and
        // onResume is not repeated. Immersive mode is reapplied on every change because system
        // bars can reappear while focus is away.
        super.onWindowFocusChanged(hasFocus);

        LogH.w("focus: " + hasFocus);
        // Cancel gamepad pointer when focus is lost
        if (!hasFocus && gameSurfaceView != null)
        {
            gameSurfaceView.cancelGamepadPointer();
        }

        applyImmersiveFullscreen();

        if(!TargetsManager.Get().IsAmazon() && hasFocus)
        {
            Device.CheckScreenOrientation();
        }
        // Native code is told about every focus change, both gain and loss.
        JniInterface.nativeFocusChanged(hasFocus);

        if (hasFocus){
            // Focus goes back to the game view unless an EditText or WebView already holds it, so
            // a text field being typed in keeps its keyboard.
            if (gameSurfaceView != null && gameSurfaceView.view != null) {
                View focusedView = getCurrentFocus();
                boolean focusGameView = focusedView == null
                        || !shouldPreserveInputFocus(focusedView);
                if (focusGameView) {
                    gameSurfaceView.view.requestFocus();
                }
            }
            if (m_isPause) {
                Resume();
                m_isPause = false;
            }
        } else {
            if (!m_isPause) {
                Pause();
                m_isPause = true;
            }
        }


    }
    // Request code for the Google Play services error resolution dialog
    private static final int ERROR_DIALOG_REQUEST_CODE = 9991;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        FacebookRequests.onActivityResult(requestCode, resultCode, data);
        LogH.w();

        if (m_androidBilling.IsPurchaseEnabled()) {
            boolean needCallParent = true;
            if (m_androidBilling.CheckIabHelperEnabled()) {
                try {
                    needCallParent = !m_androidBilling.handleActivityResult(requestCode, resultCode, data);
                }
                catch (NullPointerException e)	{
                    e.printStackTrace();
                }
                catch (IllegalStateException e) {
                }
            }
            if (needCallParent) {
                super.onActivityResult(requestCode, resultCode, data);
                if (FacebookRequests.sharedFacebookHoF != null)
                    FacebookRequests.sharedFacebookHoF.CallbackManagerActivityResult(requestCode, resultCode, data);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
            if (FacebookRequests.sharedFacebookHoF != null)
                FacebookRequests.sharedFacebookHoF.CallbackManagerActivityResult(requestCode, resultCode, data);
        }

        // Select-file results go to the single pending callback as parsed URIs, or null when the
        // chooser was cancelled; the callback is then cleared so it is answered once, and the
        // overlays are refreshed.
        if(requestCode == VOGLManager.REQUEST_SELECT_FILE)
        {
            if(m_VOGLManager.s_uploadMessages_5_0 != null) {

                m_VOGLManager.s_uploadMessages_5_0.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                m_VOGLManager.s_uploadMessages_5_0 = null;

                GetVOGLManager().RefreshAll();
            }
        }
        else if (requestCode == VOGLManager.FILECHOOSER_RESULTCODE) {
            // Drains the queue of older-style callbacks, giving each the result URI only for
            // RESULT_OK with data and null otherwise. A null head is never removed, so in that
            // case the loop runs until index passes 1000 and the whole queue is cleared.
            if (m_VOGLManager.s_uploadMessages != null) {
                int index = 0;
                while (m_VOGLManager.s_uploadMessages.size()>0) {
                    if (m_VOGLManager.s_uploadMessages.firstElement() != null) {
                        Uri result = null;

                        if (data != null) {
                            if (resultCode == RESULT_OK) {
                                result = data.getData();
                            }
                        }

                        m_VOGLManager.s_uploadMessages.firstElement().onReceiveValue(result);
                        m_VOGLManager.s_uploadMessages.remove(0);
                    }
                    index++;
                    if (index > 1000) m_VOGLManager.s_uploadMessages.clear();
                }
                GetVOGLManager().RefreshAll();
            }
        }
    }

//**********************************************************************************************

    @Override
    public void onSoftKeyboardShowAction(int action, int height) {
        // MainLayout.Listener callback; the keyboard listener from onCreate also calls it with
        // action 0.
        JniCommon.OnKeyboardAction(action, height);
    }

    // =========================================================
    private void firstLaunchEvents() {
        // The flag lives in the private preferences file "HOFActivity"; a missing key reads as
        // true, so the badge count is removed once and the key is then stored as false. apply
        // writes asynchronously, so the value is in memory at once but may reach disk later.
        SharedPreferences pref = getSharedPreferences("HOFActivity", MODE_PRIVATE);
        boolean firstLaunch = pref.getBoolean("hofFirstLaunch", true);
        if (firstLaunch) {
            LogH.d("House of Fun launched first time");
            if (!TargetsManager.Get().IsInstantApp()) {
                ShortcutBadger.removeCount(this);
            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("hofFirstLaunch", false);
            editor.apply();
        }
    }

    public void FinishLoading() {
        // Chooses the PC or normal layout from GetIsPC, so onCreate must have finished PC
        // detection first. Both layouts must define mainLayout and OpenGL_View, since these
        // lookups are used without null checks to build the surface view and set the listener.
        LogH.d();

        if (GetIsPC())
        {
            Log.i("FinishLoading", "enable pc mode layout");
            setContentView(R.layout.main_pc);
        }
        else
        {
            setContentView(R.layout.main);
        }

        m_mainLayout = findViewById(R.id.mainLayout);

        GameSurfaceView.GameView gameView = findViewById(R.id.OpenGL_View);

        SetSurfaceView(new GameSurfaceView(this, gameView));

        MainLayout mainLayout = findViewById(R.id.mainLayout);
        mainLayout.setListener(this);
    }

    private static boolean shouldPreserveInputFocus(@NonNull View view) {
        // Only text fields and web views keep keyboard focus; any other focused view lets the game
        // view take it back.
        return view instanceof EditText || view instanceof WebView;
    }

    /**
     * Returns true when a focused EditText or WebView should receive the key through normal
     * dispatch. Back, select, start, the D-pad and the A, B, C and X buttons still go to the game
     * view first, so gamepad navigation works while an input is focused. For example typing "q" in
     * a focused EditText returns true, while DPAD_UP returns false.
     */
    private boolean shouldDeferKeyToFocusedInput(@NonNull KeyEvent event) {
        View focusedView = getCurrentFocus();
        if (focusedView == null || !shouldPreserveInputFocus(focusedView)) {
            return false;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_X:
                return false;
            default:
                return true;
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Let the game view handle joystick motion first.
        if (gameSurfaceView != null && gameSurfaceView.view != null) {
            if (gameSurfaceView.view.handleJoystickMotion(event)) {
                return true;
            }
        }
        // Forward remaining generic motion events to the game view
        // before the view hierarchy dispatch.
        if (gameSurfaceView != null && gameSurfaceView.view != null) {
            if (gameSurfaceView.view.dispatchGenericMotionEvent(event)) {
                return true;
            }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Leave text input keys to a focused input view; otherwise forward
        // key events to the game view before the view hierarchy dispatch.
        if (shouldDeferKeyToFocusedInput(event)) {
            return super.dispatchKeyEvent(event);
        }
        if (gameSurfaceView != null && gameSurfaceView.view != null) {
            if (gameSurfaceView.view.dispatchKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Forward joystick motion events to the game view.
        if (gameSurfaceView != null && gameSurfaceView.view != null) {
            if (gameSurfaceView.view.handleJoystickMotion(event)) {
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    public static int CheckConType(){
        // Returns 1 when an activity exists and the connection counts as fast, and 2 otherwise,
        // including when no activity has been created yet.
        return GetHOFActivity() != null && Connectivity.isConnectedFast(GetHOFActivity()) ? 1 : 2;
    }

    boolean CreateFullPath() {
        // Instant apps on non-Amazon targets write under getFilesDir; all other cases use
        // getExternalFilesDir(null), which returns null when shared storage is unavailable and
        // leads to the exit dialog. Either way FULL_PATH becomes the directory plus "/assets/",
        // and mkdir's result is ignored, so an existing folder is fine. For example a files
        // directory D gives FULL_PATH "D/assets/".
        if (TargetsManager.Get().IsInstantApp() && TargetsManager.Get().IsAmazon() == false)
        {
            String filesPath = null;
            try {
                filesPath = getFilesDir().getAbsolutePath();

            } catch (NullPointerException e) {
                e.printStackTrace();

            }
            if (filesPath == null) {
                Utility.ShowAlertDialogExit("Cannot get access to external storage device. Check if SD card is connected to your android device and try again.");
                return false;
            }
            FULL_PATH = filesPath + "/";
            LogH.i("Write to internal storage.");
            LogH.i("full patch: " + FULL_PATH);

            File folder = new File(FULL_PATH + "assets");
            folder.mkdir();

            FULL_PATH = FULL_PATH + "assets/";
        }
        else
        {
            File externalDir = null;
            try {

                externalDir = getExternalFilesDir(null);

            } catch (NullPointerException e) {
                e.printStackTrace();

            }
            if (externalDir == null) {
                Utility.ShowAlertDialogExit("Cannot get access to external storage device. Check if SD card is connected to your android device and try again.");
                return false;
            }
            FULL_PATH = externalDir.getAbsolutePath() + "/";
            LogH.i("Write to external storage.");
            LogH.i("full patch: " + FULL_PATH);

            File folder = new File(FULL_PATH + "assets");
            folder.mkdir();

            FULL_PATH = FULL_PATH + "assets/";
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so later getIntent calls see this one;
        // notifications here use startup false, so gifts go through the running-game native call.
        setIntent(intent);
        LogH.d();

        ProcessNotifications(intent, false);

        if (intent != null && intent.getData() != null) {
            String uri = intent.getData().toString();

            JniSocial.nativeLaunchByUrl(uri);

            FacebookRequests.closeInvite();
            LogH.d("FacebookRequests", "resume app with link: " + uri);
        }
    }

    private void Pause() {
        // Logs through SentryLogcatAdapter at error level and pauses the surface view if present;
        // callers use m_isPause so calls alternate with Resume.
        SentryLogcatAdapter.e("info", "HOFActivity Pause() called");
        if (gameSurfaceView != null) {
            gameSurfaceView.doPause();
        }
    }

    private void Resume(){
        // Counterpart of Pause; also called at the end of delayedOnCreate, while m_isPause is
        // still false.
        SentryLogcatAdapter.e("info", "HOFActivity Resume() called");
        if (gameSurfaceView != null) {
            gameSurfaceView.doResume();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // Menu is consumed only when the game view exists; power is always consumed after logging;
        // other keys get the default handling.
        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            if(gameSurfaceView != null) {
                gameSurfaceView.pressMenu();
                return true;
            }
        }

        if(keyCode == KeyEvent.KEYCODE_POWER){
            Log.i("info", "Power pressed");

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public static void RestoreBilling(String bilData) {
        // Empty purchase data is not stored, but a restore is still requested; the restore itself
        // happens later in Update. Requires sharedHOFActivity to be set.
        if (!bilData.equals("")) {
            GetHOFActivity().m_androidBilling.SetPurchaseInfo(bilData);
        }
        GetHOFActivity().m_needRestoreBilling = true;
    }

    public void Update(){
        // Restore waits until the native top scene is CLobby or CGameScene; in any other scene the
        // flag stays set and is checked again on the next Update. The flag is cleared before
        // posting, so a restore runs once per request, and each backend present on the target then
        // checks its inventory on the UI thread.
        if (m_needRestoreBilling)
        {
            String topy = JniCommon.nativeGetTopScene();
            boolean needsExit = false;
            if (topy.equals("CLobby")) needsExit = true;
            if (topy.equals("CGameScene")) needsExit = true;
            if (needsExit)
            {
                m_needRestoreBilling = false;

                GetHOFActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_androidBilling.IsPurchaseEnabled())
                            GetHOFActivity().m_androidBilling.checkInventory("RestoreBilling");

                        if(TargetsManager.Get().IsAmazon())
                        {
                            GetHOFActivity().m_amazonBilling.getPurchaseUpdates();
                        }

                        if(TargetsManager.Get().IsSamsung())
                        {
                            SamsungInApp s = SamsungInApp.GetSamsungInApp();
                            s.getOwnedList();
                        }

                        if(m_prasBilling != null)
                            m_prasBilling.checkInventory("RestoreBilling");
                    }
                });

            }
        }

        // AutomationHelper is updated on every call to Update, whether or not a restore ran.
        if (AutomationHelper.Get() != null)
        {
            AutomationHelper.Get().update();
        }
    }

    public static void BuyCoins(final String store_id, final String offer_id, final boolean isSubscription) {
        // The three-argument form never forces the second backend.
        BuyCoins(store_id, offer_id, isSubscription, false);
    }

    public static void BuyCoins(final String store_id, final String offer_id, final boolean isSubscription, final boolean forcePrasBilling) {
        // Posts the purchase to the UI thread, so the purchase flow starts there whatever thread
        // calls this.
        GetHOFActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GetHOFActivity().buyCoins(store_id, offer_id, isSubscription, forcePrasBilling);
            }
        });
    }

    public void buyCoins(String storeId, String offer_id, boolean isSubscription) {
        buyCoins(storeId, offer_id, isSubscription, false);
    }

    public void buyCoins(String storeId, String offer_id, boolean isSubscription, boolean forcePras) {
        // Routing order is Amazon, then Samsung, then the second backend only when forced and
        // present, else m_androidBilling. For example forcePras true on a target whose
        // m_prasBilling is null falls through to m_androidBilling. resumeFromBuyCoins is set after
        // every route.
        LogH.i("BILLING", "Start buyCoins storeID="+storeId+"; offer_id="+offer_id + "; forcePras=" + forcePras);
        if (TargetsManager.Get().IsAmazon()) {
            m_amazonBilling.BuyCoins(storeId, offer_id);
        }
        else if (TargetsManager.Get().IsSamsung()) {
            SamsungInApp s = SamsungInApp.GetSamsungInApp();
            s.buyCoins(storeId, offer_id);
        }
        else if(forcePras && m_prasBilling != null){

            LogH.i("BILLING", "Start buyCoins  choose pras");
            m_prasBilling.BuyCoins(GetHOFActivity(), storeId, offer_id, isSubscription);
        }
        else{

            LogH.i("BILLING", "Start buyCoins  choose android");
            m_androidBilling.BuyCoins(GetHOFActivity(), storeId, offer_id, isSubscription);
        }

        resumeFromBuyCoins = true;
    }

    boolean resumeFromBuyCoins = false;

    public static void StartAcknowledgePurchase(){
        // This and the next wrapper post to the UI thread and require sharedHOFActivity and
        // m_androidBilling to be set.
        GetHOFActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GetHOFActivity().m_androidBilling.AcknowledgePurchase();
            }
        });
    }

    public static void ReInitPaymentLibrary(){
        GetHOFActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GetHOFActivity().m_androidBilling.ReInitPayments();
            }
        });
    }

    public static void ReInitPrasPaymentLibrary() {
        GetHOFActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing on targets without the second backend.
                if(GetHOFActivity().m_prasBilling != null)
                    GetHOFActivity().m_prasBilling.ReInitPayments();
            }
        });
    }

    public static boolean IsBillingLibraryReady(){
        // Only a GooglePlayBilling backend can report ready; any other backend, a missing activity
        // or an exception returns false. Unlike its neighbours it runs on the calling thread.
        try {
            if (GetHOFActivity() != null && GetHOFActivity().m_androidBilling != null
                    && GetHOFActivity().m_androidBilling instanceof GooglePlayBilling) {
                return ((GooglePlayBilling) GetHOFActivity().m_androidBilling).IsSetup();
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("billing", "IsBillingLibraryReady exception: " + e.getMessage());
        }
        return false;
    }

    public static void CheckExternalOfferAvailability() {
        // Each external-offer method below follows one pattern on the UI thread: a
        // GooglePlayBilling backend does the work, while a different backend or any exception is
        // reported back through the matching JniPurchases callback with code -1 and a message, so
        // native code gets an answer on those paths too.
        GetHOFActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GetHOFActivity().m_androidBilling != null
                            && GetHOFActivity().m_androidBilling instanceof GooglePlayBilling) {
                        ((GooglePlayBilling) GetHOFActivity().m_androidBilling)
                            .checkExternalOfferAvailability();
                    } else {
                        SentryLogcatAdapter.e("billing", "CheckExternalOfferAvailability: Not a GooglePlayBilling instance");
                        JniPurchases.nativeOnExternalOfferAvailabilityResult(false, -1, "Not a GooglePlayBilling instance");
                    }
                } catch (Exception e) {
                    SentryLogcatAdapter.e("billing", "CheckExternalOfferAvailability exception: " + e.getMessage());
                    JniPurchases.nativeOnExternalOfferAvailabilityResult(false, -1, e.getMessage());
                }
            }
        });
    }

    public static void ShowExternalOfferInfoDialog() {
        // Same pattern; failures report -1 through nativeOnExternalOfferDialogResult.
        GetHOFActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GetHOFActivity().m_androidBilling != null
                            && GetHOFActivity().m_androidBilling instanceof GooglePlayBilling) {
                        ((GooglePlayBilling) GetHOFActivity().m_androidBilling)
                            .showExternalOfferInfoDialog();
                    } else {
                        SentryLogcatAdapter.e("billing", "ShowExternalOfferInfoDialog: Not a GooglePlayBilling instance");
                        JniPurchases.nativeOnExternalOfferDialogResult(-1, "Not a GooglePlayBilling instance");
                    }
                } catch (Exception e) {
                    SentryLogcatAdapter.e("billing", "ShowExternalOfferInfoDialog exception: " + e.getMessage());
                    JniPurchases.nativeOnExternalOfferDialogResult(-1, e.getMessage());
                }
            }
        });
    }

    public static void PrepareExternalOfferToken() {
        // Same pattern; failures report an empty token with code -1 through
        // nativeOnExternalOfferTokenResult.
        GetHOFActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GetHOFActivity().m_androidBilling != null
                            && GetHOFActivity().m_androidBilling instanceof GooglePlayBilling) {
                        ((GooglePlayBilling) GetHOFActivity().m_androidBilling)
                            .prepareExternalOfferToken();
                    } else {
                        SentryLogcatAdapter.e("billing", "PrepareExternalOfferToken: Not a GooglePlayBilling instance");
                        JniPurchases.nativeOnExternalOfferTokenResult("", -1, "Not a GooglePlayBilling instance");
                    }
                } catch (Exception e) {
                    SentryLogcatAdapter.e("billing", "PrepareExternalOfferToken exception: " + e.getMessage());
                    JniPurchases.nativeOnExternalOfferTokenResult("", -1, e.getMessage());
                }
            }
        });
    }

    public static void LaunchExternalOffer(String shortUrl, String fullUrl) {
        // Same pattern; both URLs are passed unchanged, and failures report -1 through
        // nativeOnExternalOfferLaunchResult.
        GetHOFActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GetHOFActivity().m_androidBilling != null
                            && GetHOFActivity().m_androidBilling instanceof GooglePlayBilling) {
                        ((GooglePlayBilling) GetHOFActivity().m_androidBilling)
                            .launchExternalOffer(shortUrl, fullUrl);
                    } else {
                        SentryLogcatAdapter.e("billing", "LaunchExternalOffer: Not a GooglePlayBilling instance");
                        JniPurchases.nativeOnExternalOfferLaunchResult(-1, "Not a GooglePlayBilling instance");
                    }
                } catch (Exception e) {
                    SentryLogcatAdapter.e("billing", "LaunchExternalOffer exception: " + e.getMessage());
                    JniPurchases.nativeOnExternalOfferLaunchResult(-1, e.getMessage());
                }
            }
        });
    }

    public static void LaunchAppDownloadLink(String url) {
        // Same pattern; failures report -1 through nativeOnAppDownloadLaunchResult.
        GetHOFActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GetHOFActivity().m_androidBilling != null
                            && GetHOFActivity().m_androidBilling instanceof GooglePlayBilling) {
                        ((GooglePlayBilling) GetHOFActivity().m_androidBilling)
                            .launchAppDownload(url);
                    } else {
                        SentryLogcatAdapter.e("billing", "LaunchAppDownloadLink: Not a GooglePlayBilling instance");
                        JniPurchases.nativeOnAppDownloadLaunchResult(-1, "Not a GooglePlayBilling instance");
                    }
                } catch (Exception e) {
                    SentryLogcatAdapter.e("billing", "LaunchAppDownloadLink exception: " + e.getMessage());
                    JniPurchases.nativeOnAppDownloadLaunchResult(-1, e.getMessage());
                }
            }
        });
    }

    public void initPrasUpdate(boolean forceInit) {
        // Forwards forceInit to the update backend when one exists.
        if(m_androidUpdate != null) {
            m_androidUpdate.Init(forceInit);
        }
    }

    public String findBuyItem(String bad_price, boolean needCount) {
        // Parses GetPurchaseInfo as comma-separated entries of the form id=price:count and looks
        // for the entry whose id equals bad_price. It returns that entry's count, or its price
        // lowered by 0.01 and rounded to two decimals, chosen by needCount; with no match the
        // results are "0" and "". For example "a=1.99:3,b=4.99:1" with "b" gives "4.98", or "1"
        // when needCount is true.
        String id = "";
        String count = "";
        String all = m_androidBilling.GetPurchaseInfo();
        String out_bad_price = "";
        String out_count = "0";

        if (all != "")
        {
            int index = all.indexOf('=');
            while (index != -1) {
                id = all.substring(0, index);
                int index_s = all.indexOf(':');
                String price = all.substring(index+1, index_s);
                int index_e = all.indexOf(',');

                if (index_e != -1) {
                    count = all.substring(index_s+1, index_e);
                    all =  all.substring(index_e+1 ,all.length());
                }
                else { //last item.
                    count = all.substring(index_s+1 ,all.length());
                }

                if (bad_price.compareTo(id) == 0 )
                {
                    // Price minus 0.01 is scaled by 100, rounded to a whole number and divided
                    // back, so 4.99 becomes 498 and then 4.98.
                    out_bad_price = ""+(float)Math.round(((Float.parseFloat(price)) - 0.01f) * 100) / 100;
                    out_count = Integer.parseInt(count)+"";
                }
                if (index_e == -1) break; //stop for last item...
                index = all.indexOf('=');
            }
            return needCount ? out_count : out_bad_price;
        }
        return needCount ? out_count : out_bad_price;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration cfg) {
        super.onConfigurationChanged(cfg);
        // Log portrait/landscape orientation mode
        Log.i("orientation", "orientation is "+cfg.orientation);
        if(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE){
            Log.i("orientation", "onConfigurationChanged: landscape");
        }else if(cfg.orientation == Configuration.ORIENTATION_PORTRAIT){
            Log.i("orientation", "onConfigurationChanged: portrait");
        }
        applyImmersiveFullscreen();
    }

    private void applyImmersiveFullscreen() {
        // API 30 (R) and later hide status and navigation bars through WindowInsetsController and
        // show them only transiently on swipe; older versions get the same result from the
        // deprecated immersive-sticky flags. A missing window returns without changes.
        if (getWindow() == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    //======================================Notifications section=====================================

    public static boolean GetParseStatus() {
        // Amazon without ADM reports true; Amazon with ADM asks the ADM handler, and every other
        // target asks the FCM helper.
        if(TargetsManager.Get().IsAmazon())
        {
            if(ADMAvailable)
                return HOFADMMessageHandler.GetNotificationStatus(GetHOFActivity());
            else
                return true;
        }
        else
        {
            return FCMNotificationHelper.GetNotificationStatus(GetHOFActivity());
        }
    }

    public static void SetNotificationStatus(final boolean toStatus) {
        // Each call starts a new minimum-priority thread, so the caller is not blocked; separate
        // calls run on separate threads with no ordering between them.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if(TargetsManager.Get().IsAmazon())
                {
                    if(ADMAvailable)
                        HOFADMMessageHandler.SetNotificationStatus(toStatus, GetHOFActivity());
                }
                else
                {
                    FCMNotificationHelper.SetNotificationStatus(toStatus, GetHOFActivity());
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public JSONObject convertBundleToJson(Bundle bundle) {
        // Nested Bundles are converted recursively; other values go through JSONObject.wrap, which
        // returns null for types it cannot represent, and putting null removes the key, so such
        // values are left out. A JSONException on one key is printed and the remaining keys are
        // still converted.
        JSONObject jsonObject = new JSONObject();

        Iterator<String> iterator = bundle.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();

            try {

                if ((bundle.get(key) != null) && (bundle.get(key).getClass().getName().equals("android.os.Bundle"))) {

                    jsonObject.put(key, convertBundleToJson((Bundle) bundle.get(key)));

                } else {

                    jsonObject.put(key, JSONObject.wrap(bundle.get(key)));

                }

            } catch (JSONException e) {

                System.out.println(e.toString());

            }

        }

        return jsonObject;

    }
    void ProcessNotifications(Intent intent, boolean startup){
        // Only intents with a null action are read as push payloads; an intent with an action,
        // such as a launcher start, is ignored. The payload comes from "com.parse.Data" when
        // present, otherwise "data". A "g" key claims a gift, picking the on-start or running
        // native call from startup; any other JSON goes to native code as a deep link. Extras with
        // push_source PNS_SNS are also sent whole as JSON. Missing extras or payload end in the
        // catch blocks, which only log.
        JSONObject json = null;

        try {
            if (intent.getAction() == null) {
                json = null;
                Bundle extras = intent.getExtras();

                CheckDeleteNotification(extras);

                String jsonData = extras.containsKey("com.parse.Data") ? extras.getString("com.parse.Data", null) : extras.getString("data", null);

                if (extras.getString("push_source", "").equals("PNS_SNS"))
                {
                    String deepLinkData = convertBundleToJson(extras).toString();
                    JniSocial.nativeClaimPushFromPSF(deepLinkData);
                }

                json = new JSONObject(jsonData);

                if (json.has("g")) {
                    String giftId = json.getString("g");
                    LogH.d("FCM", "Claim Gift From Notification: " + giftId);
                    if (startup) {
                        JniSocial.nativeClaimGiftFromNotificationOnStart(giftId);
                    }
                    else
                        JniSocial.nativeClaimGiftFromNotification(giftId);
                }
                else if (json.toString() != null){
                    LogH.d("FCM", "Claim deeplink Gift From Notification: json=" + json.toString());
                    JniSocial.nativeClaimDeepLinkJson(json.toString());
                }
            }
        } catch (JSONException e) {
            LogH.d("FCM", "JSONException: " + e.getMessage());
        } catch (Exception e){
            LogH.d("FCM", "Exception nativeClaimGiftFromNotification: " + e.getMessage());
        }
    }

    private void HideKeyboard(){
        // Posts to the UI thread and sets the soft input state to always hidden when a window
        // exists.
        GetHOFActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GetHOFActivity().getWindow() != null) {
                    GetHOFActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });
    }

    public static boolean IsNeedUpdateBalance() {
        // Read-and-clear: returns the pending value and resets it, so a true value is reported to
        // one caller only.
        boolean result = m_isNeedUpdateBalance;
        m_isNeedUpdateBalance = false;
        return result;
    }
    public static void notifyFulfillment(String data) {
        // Only usable on the Amazon target, where m_amazonBilling exists.
        GetHOFActivity().m_amazonBilling.notifyFulfillment(data);
    }

    public static void ReuseHttpClient(boolean isReuse) {
        HttpRequests.s_is_reuseHttpClient = isReuse;
    }

    public static int CreateGooglePlusOGL(final int textureID, final int x, final int y, final int width, final int height) {
        return m_VOGLManager.CreateGooglePlus(textureID, x, y, width, height);
    }

    public static int CreateWebViewOGL(String url, String jsCode, int textureID, int nativeViewId, int x, int y, int width, int height, boolean overrideURL, boolean disableFontScale) {
        // The two CreateWebViewOGL variants differ only in the message-handler flag passed to
        // VOGLManager.CreateWebView, false here and true in the next method.
        return m_VOGLManager.CreateWebView(url, jsCode, textureID, nativeViewId, x, y, width, height, false, overrideURL, disableFontScale);
    }

    public static int CreateWebViewOGLWithMessageHandler(String url, String jsCode, int textureID, int nativeViewId, int x, int y, int width, int height, boolean overrideURL, boolean disableFontScale) {
        return m_VOGLManager.CreateWebView(url, jsCode, textureID, nativeViewId, x, y, width, height, true, overrideURL, disableFontScale);
    }

    public static int CreateVideoViewOGL(String url, int textureID, int nativeViewId, int x, int y, int width, int height) {
        return m_VOGLManager.CreateVideoView(url, textureID, nativeViewId, x, y, width, height);
    }

    public static boolean DeleteVOGLView(int _index) {
        return m_VOGLManager.DeleteView(_index);
    }

    public static boolean WebViewOGL_checkEndLoadUrl(int _index){
        // An unknown index yields null params and therefore false, the same answer as a page still
        // loading.
        VOGLManager.WebViewParams view = m_VOGLManager.GetWebViewOGLParams(_index);
        if (view != null) {
            return view.IsEndLoadUrl;
        }
        return false;
    }

    public static void WebViewOGL_Goback(int _index){
        m_VOGLManager.WebViewGoBack(_index);
    }

    public static void WebViewOGL_AddWebViewMessageHandler(int _index) {
        m_VOGLManager.AddWebViewMessageHandler(_index);
    }

    public static void WebViewOGL_DisableRender(int _index){
        m_VOGLManager.WebViewDisableRender(_index);
    }

    public static void WebViewOGL_EnableRender(int _index) {
        m_VOGLManager.WebViewEnableRender(_index);
    }

    public static void WebViewOGL_PerformJsCode(String _code, int _index) {
        m_VOGLManager.WebView_PerformJsCode(_index, _code);
    }

    public static void WebViewOGL_OnInGameKeyboardDone(String _text) {
        WebViewOGL.OnInGameKeyboardDone(_text);
    }

    public static void WebViewOGL_SetPosAndSize(int _index, int posX, int posY, int width, int height) {
        m_VOGLManager.WebView_SetPosAndSize(_index, posX, posY, width, height);
    }

    public static boolean IsSupportVOGL() {
        // Probes support by creating a SurfaceTexture on texture name 0, sizing it to 32 by 32 and
        // releasing it; any Throwable, errors included, means not supported.
        try {
            SurfaceTexture st = new SurfaceTexture(0);
            st.setDefaultBufferSize(32, 32);
            st.release();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean WebViewOGL_canGoBack(int _index) {
        return m_VOGLManager.WebViewCanGoBack(_index);
    }

    public static int WebViewOGL_addJS(String _code, int _index) {
        return m_VOGLManager.WebView_addJS(_index, _code);
    }

    public static float ConvertMmToPix(float mm) {
        // TypedValue converts millimetres using the display's horizontal density: pixels equal mm
        // times xdpi divided by 25.4. For example 10 mm at 254 dpi gives 100 px. On any exception
        // the result stays -1.
        float px = -1.0f;
        try {
            Resources resources = GetHOFActivity().getApplicationContext().getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, metrics);
        } catch (Exception e){
            LogH.d("FCM", "Error convert mm to pix" + e.toString());
        }
        return px;
    }
    private void CheckDeleteNotification(Bundle extras) {
        // Null extras and extras without deleteNotificationID are ignored; otherwise the ID is
        // handed to FCMNotificationHelper.CheckDecreaseNotificationCount.
        if(extras != null)
        {
            if(extras.containsKey("deleteNotificationID"))
            {
                    LogH.d("FCM", extras.toString());
                    int notificationId = extras.getInt("deleteNotificationID");
                    FCMNotificationHelper.CheckDecreaseNotificationCount(this, notificationId);
            }
        }
    }

    public void CheckAutomation(Bundle extras) {
        // Automation is enabled only when the launch extra enable-performance-monitoring equals
        // "fps"; the helper then exists for onResume, onPause and Update to drive.
        if(extras != null)
        {
            if(extras.containsKey("enable-performance-monitoring") && extras.getString("enable-performance-monitoring").equals("fps"))
            {
                AutomationHelper.create();
            }
        }
    }

    private BroadcastReceiver hofReceiver = new BroadcastReceiver () {
      // Registered in delayedOnCreate for several storage and USB actions, but only
      // ACTION_UMS_CONNECTED is handled: if storage is then not ready, the user gets an exit
      // dialog.
      @Override
      public void onReceive(Context context, Intent intent) {

          if(intent.getAction().equals (Intent.ACTION_UMS_CONNECTED)) {
              Log.i("info", "Reciever connected");

              if(Device.GerIsSDCardReady() == false)
              {
                  Utility.ShowAlertDialogExit("SD card was mounted. House Of Fun will close.");
              }
          }
        }
    };

    static public void ShowInstallPrompt() {
        Intent postInstallIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("hof://")).addCategory(Intent.CATEGORY_BROWSABLE);
        InstantApps.showInstallPrompt(GetHOFActivity(), postInstallIntent, 0, "Install app");
    }

    public static void SentrySetUserID(String userTag) {
        // Any Sentry failure is logged and swallowed, so callers never see an exception.
        try
        {
            User user = new User();
            user.setId(userTag);
            Sentry.setUser(user);
        }
        catch (Exception e)
        {
            Log.i("info", "SentrySetUserID : Can't set UserID " + e.toString());
        }
    }

    /**
     * Values shorter than 200 characters are stored as tags; longer ones become extras and any tag
     * with the same key is removed so an older short value does not remain beside them. For
     * example a 250-character value is set as an extra and its key's tag is cleared.
     */
    private static final int MAX_SENTRY_TAG_VALUE_LENGTH = 200;
    public static void SentrySetCustomKey(String key, String val) {
        try
        {
            if(val.length()<MAX_SENTRY_TAG_VALUE_LENGTH)
            {
                Sentry.setTag(key, val);
            }
            else
            {
                Sentry.removeTag(key);
                Sentry.setExtra(key, val);
            }
        }
        catch (Exception e)
        {
            Log.i("info", "SentrySetCustomKey : Can't set custom key " + e.toString());
        }
    }

    public static void SentryRemoveTag(String key) {
        try
        {
            Sentry.removeTag(key);
        }
        catch (Exception e)
        {
            Log.i("info", "SentryRemoveTag : Can't set custom key " + e);
        }
    }

    public static void SentryClearAttachments() {
        // Clears attachments on the current scope; the next method adds file attachments to the
        // same scope.
        try
        {
            Sentry.configureScope(scope -> {
                scope.clearAttachments();
            });
        }
        catch (Exception e)
        {
            Log.i("info", "SentryClearAttachments : Can't clear attachments " + e.toString());
        }
    }

    public static void SentryAddFileAttachment(String path) {
        // The path is wrapped as an Attachment and added to the scope, so it goes with later
        // events until SentryClearAttachments runs.
        try
        {
            Sentry.configureScope(scope -> {
                scope.addAttachment(new Attachment(path));
            });
        } catch (Exception e)
        {
            Log.i("info", "SentryAddFileAttachment : Can't attach log file " + e.toString());
        }
    }

    public static void SentrySendMessageEvent(String message) {
        // Sends a plain message event; failures only log.
        try
        {
            Log.i("info", "SentrySendMessageEvent : Start send message to Sentry " + message);
            Sentry.captureMessage(message);
        }
        catch (Exception e)
        {
            Log.i("info", "SentrySendMessageEvent : Cant send message to sentry " + e.toString());
        }
    }

    public static void SentryLogCrash(String name, String reason, String[] callstack, String featureName, int featureId, boolean isCollectable) {
        try
        {
            Log.i("info", "SentryLogCrash : Start send log to Sentry " + name + " , " + reason);

            Throwable exception = new Throwable(reason);
            ArrayList<StackTraceElement> stackTraceElements = new ArrayList<>();
            for(int i = 0; i < callstack.length; i++)
            {
                Log.i("info", "SentryLogCrash : stack i = " + Integer.toString(i) + " , " + callstack[i]);
                StackTraceElement element = new StackTraceElement("", callstack[i], name, 0);
                stackTraceElements.add(element);
            }
            exception.setStackTrace(stackTraceElements.toArray(new StackTraceElement[stackTraceElements.size()]));
            Sentry.captureException(new Exception(name, exception), scope -> {
                // A null or empty featureName leaves the feature_name tag unset, while feature_id
                // and is_collectible are always set.
                if(featureName != null && !featureName.isEmpty()) scope.setTag("feature_name", featureName);
                scope.setTag("feature_id", String.valueOf(featureId));
                scope.setTag("is_collectible", String.valueOf(isCollectable));
            });

            Log.i("info", "SentryLogCrash : End send log to sentry");
        } catch (Exception e)
        {
            SentryLogcatAdapter.e("info","SentryLogCrash : " + e.toString());
        }
    }

    public static void SentryLogCrash(String name, String reason, String[] callstack) {
        // Short form used by onCreate: no feature name, feature id -1 and not collectible.
        SentryLogCrash(name, reason, callstack, "", -1, false);
    }

    /**
     * Maps transaction names to open transactions; starting a second transaction under an existing
     * name replaces the map entry without finishing the first. SentryCleanUp finishes all of them
     * and empties the map.
     */
    private static HashMap<String, ITransaction> m_transactions = new HashMap<>();
    public static void SentryCreateRootSpan(String name, String operation) {
        try {
            Log.i("info", "SentryCreateRootSpan : SentryCreateRootSpan " + name + " , " + operation);
            ITransaction transaction = Sentry.startTransaction(name, operation);
            m_transactions.put(name, transaction);
        } catch (Exception e) {
            Log.i("info", "SentryCreateRootSpan : Cant send log to sentry " + e.toString());
        }
    }

    public static void SentryEndRootSpan(String name) {
        // Finishing leaves the entry in the map, so later child-span calls with the same name
        // still find it.
        try {
            ITransaction transaction = m_transactions.get(name);
            if(transaction != null) {
                Log.i("info", "SentryEndRootSpan : finish transaction " + name.toString());
                transaction.finish();
            } else {
                Log.i("info", "SentryEndRootSpan : failed to find transaction");
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("info", "SentryEndRootSpan :  " + e.toString());
        }
    }

    public static void SentryStartChildSpan(String name, String operation, String desc) {
        // Starts a child span named by operation under the named transaction; SentryEndChildSpan
        // later finds it by that same operation.
        try {
            ITransaction transaction = m_transactions.get(name);
            if(transaction != null) {
                Log.i("info", "SentryStartChildSpan : start transaction " + operation.toString());
                transaction.startChild(operation);
            } else {
                Log.i("info", "SentryStartChildSpan : failed to start transaction");
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("info", "SentryStartChildSpan :  " + e.toString());
        }
    }

    public static void SentryEndChildSpan(String name, String operation) {
        // Finishes the first span in the transaction whose operation matches and stops; if none
        // matches it only logs.
        try {
            ITransaction transaction = m_transactions.get(name);
            if(transaction != null) {
                Log.i("info", "SentryEndChildSpan : finish child transaction " + operation.toString());
                for (Span span : transaction.getSpans()) {
                    if (span.getOperation().equals(operation)) {
                        span.finish();
                        return;
                    }
                }
                Log.i("info", "SentryEndChildSpan : operation is not found");
            } else {
                Log.i("info", "SentryEndChildSpan : failed to find transaction");
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("info", "SentryEndChildSpan :  " + e.toString());
        }
    }

    public static void SentryCleanUp() {
        // Finishes every stored transaction, then empties the map.
        try {
            for (ITransaction transaction: m_transactions.values()) {
                transaction.finish();
            }
            m_transactions.clear();
        } catch  (Exception e) {
            SentryLogcatAdapter.e("info", "SentryCleanUp failed " + e.toString());
        }
    }

    public static void LogEventToSentry(String event_name, String jsonParams){
        // Implement event logging using sentry logging
        Log.i("Sentry", "Try to log to Sentry "+ event_name + " params: " + jsonParams);

        try {
            Breadcrumb breadcrumb = new Breadcrumb();
            breadcrumb.setMessage(event_name);
            breadcrumb.setCategory("HoF");
            if(jsonParams != null && !jsonParams.isEmpty()) {
                JSONObject json = new JSONObject(jsonParams);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    breadcrumb.setData(key, json.get(key));
                }
            }
            Sentry.addBreadcrumb(breadcrumb);
        } catch (Exception ex) {
            SentryLogcatAdapter.e("Sentry", "Sentry Error:" + ex.getMessage());
        }
    }

    //Firebase
    private static final ExecutorService sFirebaseExecutor = Executors.newSingleThreadExecutor();
    /**
     * Events go to a single-thread executor, so they are logged off the calling thread in the
     * order submitted. Integer and Long values become longs, other numbers doubles, booleans 1 or
     * 0 longs, and everything else strings. For example {"lvl":5,"win":true,"r":0.5} becomes
     * lvl=5L, win=1L, r=0.5.
     */
    public static void LogFirebaseEvent(String event_name, String jsonParams){

        Log.i("Firebase","logEvent " + event_name + " params: " + jsonParams);

        // The application context is taken on the calling thread, so sharedHOFActivity must
        // already be set.
        final Context context = GetHOFActivity().getApplicationContext();
        try {
            sFirebaseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        Bundle bundle = new Bundle();
                        if(jsonParams != null && !jsonParams.isEmpty()) {
                            JSONObject json = new JSONObject(jsonParams);
                            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                                String key = it.next();
                                Object value = json.get(key);
                                if (value instanceof Integer) {
                                    bundle.putLong(key, (long) (int) value);
                                } else if (value instanceof Long) {
                                    bundle.putLong(key, (long) value);
                                } else if (value instanceof Number) {
                                    bundle.putDouble(key, ((Number) value).doubleValue());
                                } else if (value instanceof Boolean) {
                                    bundle.putLong(key, (boolean) value ? 1L : 0L);
                                } else {
                                    bundle.putString(key, value.toString());
                                }
                            }
                        }
                        firebaseAnalytics.logEvent(event_name, bundle);
                    } catch (Exception ex) {
                        SentryLogcatAdapter.e("Firebase", "logEvent error: " + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            SentryLogcatAdapter.e("Firebase", "logEvent submit error: " + ex.getMessage());
        }
    }

    public static void InitAppsFlyerLib() {
        // Only production builds start tracking. The customer user ID is the native UID cast to
        // long and turned into decimal text, and it is set before start is called.
        if(!TargetsManager.Get().IsProduction()) return;

        String customUserId = "" +(long)JniCommon.nativeGetUID();
        AppsFlyerLib.getInstance().setCustomerUserId(customUserId);

        AppsFlyerLib.getInstance().start(GetHOFActivity());
        LogH.w("start tracking  " + AppsFlyerLib.getInstance().getSdkVersion());
    }

    public static void ShareMessage(final String message) {
        // The chooser uses the message itself as its title.
        GetHOFActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                GetHOFActivity().startActivity(Intent.createChooser(sendIntent, message));
            }
        });
    }

    /**
     * Registered as a field initializer, which runs during construction and so before the activity
     * starts, as registerForActivityResult requires; the result is only logged.
     */
    public ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            Log.d("HofActivity", "permission granted");
        }
        else
        {
            Log.d("HofActivity", "permission doesn't granted");
        }
    });

    public static int CheckNotificationsPermissionStatus() {
        // Returns 0 when no request is needed (below API 33, already granted, or on error), 2 when
        // the system says a rationale should be shown, and 1 when not granted without a rationale.
        // For example a user who denied the request once typically gets 2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return 0;
        }

        Context ctx = GetHOFActivity().getApplicationContext();
        Activity activity = GetHOFActivity();

        try {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                LogH.d("FCM", "Permission granted");

                return 0;
            }

            boolean rationale = activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            if (rationale) {
                return 2;
            }

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void RequestPushNotifications() {
        // Launches the POST_NOTIFICATIONS request on the UI thread; the answer arrives in
        // requestPermissionLauncher's callback, which only logs it.
        try
        {
            GetHOFActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GetHOFActivity().requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //****************************************Install Referrer****************************************

    private HOFInstallReferrerListener m_hofInstallReferrer = null;

    //*************************************End Install Referrer***************************************

    //***************************************Google Play Services*************************************
    @Override
    public void onProviderInstalled() {
        // ProviderInstaller success callback; it only logs.
        LogH.i("ProviderInstaller: provider installed");
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent intent) {
        // Resolvable errors show the Google Play services dialog with ERROR_DIALOG_REQUEST_CODE,
        // and cancelling it leads to onProviderInstallerNotAvailable; unresolvable errors go there
        // directly.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        if (api.isUserResolvableError(errorCode)) {
            LogH.i("ProviderInstaller: install failed. show UI");
            api.showErrorDialogFragment(this, errorCode, ERROR_DIALOG_REQUEST_CODE, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onProviderInstallerNotAvailable();
                }
            });
        }
        else {
            onProviderInstallerNotAvailable();
        }
    }
    private boolean retryProviderInstall = false;

    @Override
    protected void onPostResume() {
        // Retries the provider install after resume only when retryProviderInstall is set, then
        // clears the flag so the next resume does not retry again.
        super.onPostResume();
        if(retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        retryProviderInstall = false;
    }

    private void onProviderInstallerNotAvailable() {
        LogH.i("ProviderInstaller: onProviderInstallerNotAvailable");
    }

    public static void TriggerAgeCheck(final int testOption) {
        // Does nothing if no activity exists; otherwise the check runs on the UI thread with
        // testOption passed unchanged.
        if (sharedHOFActivity != null) {
            sharedHOFActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sharedHOFActivity.checkAgeVerification(testOption);
                }
            });
        }
    }
    /**
     * Each check on a target other than Amazon and Samsung replaces this helper with a new one.
     */
    private AgeSignalsHelper m_ageSignalsHelper;
    private void checkAgeVerification(final int testOption) {
        // Amazon and Samsung helpers report a boolean that goes straight to native code. Other
        // targets use Play Age Signals on API 23 (M) and later; below that nothing is reported.
        // Any exception here is printed and swallowed.
        try {
            if (TargetsManager.Get().IsAmazon()) {
                AmazonAgeVerificationHelper.checkAgeVerification(getApplicationContext(), testOption, new AmazonAgeVerificationHelper.Callback() {
                    @Override
                    public void onResult(boolean is18Plus) {
                        Log.i("AgeSignals", "Amazon Status: " + is18Plus);
                        JniCommon.SetAgeVerified(is18Plus);
                    }
                });
            } else if (TargetsManager.Get().IsSamsung()) {
                SamsungAgeVerificationHelper.checkAgeVerification(getApplicationContext(), testOption, new SamsungAgeVerificationHelper.Callback() {
                    @Override
                    public void onResult(boolean is18Plus) {
                        Log.i("AgeSignals", "Samsung Status: " + is18Plus);
                        JniCommon.SetAgeVerified(is18Plus);
                    }
                });
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    m_ageSignalsHelper = new AgeSignalsHelper(getApplicationContext(), testOption);
                    m_ageSignalsHelper.requestAgeSignals(new AgeSignalsHelper.AgeSignalsCallback() {
                        @Override
                        public void onSuccess(AgeSignalsResult result) {
                            // Maps the status to the native verified flag: no result or no status
                            // counts as verified, VERIFIED is true, DECLARED needs a lower age
                            // bound of at least 18, the supervised statuses and UNKNOWN are false,
                            // and any other code is true. For example DECLARED with ageLower 16
                            // reports false, and so does DECLARED with no lower bound.
                            boolean returnValue;
                            if (result == null) {
                                Log.i("AgeSignals", "Result is null (no response)");
                                JniCommon.SetAgeRangeStatus("Status: null");
                                JniCommon.SetAgeVerified(true);
                                return;
                            }
                            Log.i("AgeSignals", "Status: " + result.userStatus());
                            Integer userStatusVal = result.userStatus();
                            if (userStatusVal == null) {
                                Log.i("AgeSignals", "userStatus is null (no status)");
                                JniCommon.SetAgeRangeStatus("Status: null");
                                JniCommon.SetAgeVerified(true);
                                return;
                            }
                            int userStatusInt = userStatusVal.intValue();
                            switch (userStatusInt) {
                                case AgeSignalsVerificationStatus.VERIFIED:
                                    returnValue = true;
                                    break;
                                case AgeSignalsVerificationStatus.DECLARED:
                                    returnValue = result.ageLower() != null && result.ageLower().intValue() >= 18;
                                    break;
                                case AgeSignalsVerificationStatus.SUPERVISED:
                                case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING:
                                case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED:
                                case AgeSignalsVerificationStatus.UNKNOWN:
                                    returnValue = false;
                                    break;
                                default:
                                    returnValue = true;
                                    break;
                            }
                            JniCommon.SetAgeRangeStatus("Status: " + result.userStatus());
                            JniCommon.SetAgeVerified(returnValue);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // A failed request is reported with the error text and still counts as
                            // verified.
                            JniCommon.SetAgeRangeStatus("Error: " + e.getMessage());
                            SentryLogcatAdapter.e("AgeSignals", "Error: " + e.getMessage());
                            JniCommon.SetAgeVerified(true);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
