package com.tornevex.HouseOfFun.Targets;

import static com.tornevex.HouseOfFun.TestMarkets.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Activity;

import com.melravo.prasiaphelper.*;
import com.tornevex.HouseOfFun.*;
import com.tornevex.HouseOfFun.host.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Pras purchases, the other stores, in-app update and the market choice they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private static final String JSON = "{\"productId\":\"hof_coins_1\",\"developerPayload\":\"offer_7\"}";
    private static final String NOTHING = "nativeBuyCoins   false   false";

    @After
    public void unpaid() {
        PrasIapHelper.sPurchaseFlow = PrasIapHelper.UNPAID;
    }

    /** The engine calls whose names start with one of the prefixes; ETS reports shortened to their error id. */
    static List<String> engine(String... prefixes) {
        List<String> out = new ArrayList<>();
        for (String c : Engine.all()) {
            for (String p : prefixes) if (c.startsWith(p)) out.add(c.startsWith("nativeReportETS") ? c.split(" ")[1] : c);
        }
        return out;
    }

    private static void grantNext(String itemType) {
        PrasIapHelper.sPurchaseFlow = (sku, payload) -> {
            try {
                return new PrasPurchase(itemType, "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}", "sig");
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
        };
    }

    /** Leaves a purchase owned and unconsumed on the store account, as an interrupted purchase would. */
    private static void ownOnStore(String itemType) throws Exception {
        grantNext(itemType);
        PrasIapHelper store = new PrasIapHelper(RuntimeEnvironment.getApplication());
        store.Init("1", "s", "t", "c", "p", "android", "pkg", null, false);
        store.launchPurchaseFlow("hof_coins_1", "offer_7", null);
        await(() -> false, 40);
        PrasIapHelper.sPurchaseFlow = PrasIapHelper.UNPAID;
    }

    private static void buys(int n) throws InterruptedException {
        assertTrue(calls("nativeBuyCoins", n));
    }

    @Test
    public void buyCoinsThroughPrasEndsCancelledWhenUnpaid() throws Exception {
        launch();
        HOFActivity.BuyCoins("hof_coins_1", "offer_7", false, true);
        buys(1);
        assertEquals(asList("error_1452", "nativePrasInited", "error_1455"), engine("nativePrasInited", "nativeReportETS"));
        assertEquals(asList(NOTHING), Engine.calls("nativeBuyCoins"));
    }

    @Test
    public void paidPurchaseGoesToVpmThenIsConsumedAndProvisioned() throws Exception {
        launch();
        grantNext(PrasIapHelper.ITEM_TYPE_INAPP);
        HOFActivity.BuyCoins("hof_coins_1", "offer_7", false, true);
        buys(1);
        assertEquals(asList("error_1452", "AddPurchaseToVPM " + JSON + " sig offer_7", "error_1459", "error_1460"),
                engine("nativeReportETS", "AddPurchaseToVPM"));
        assertEquals(asList("nativeBuyCoins " + JSON + " sig false hof_coins_1 offer_7 false"), Engine.calls("nativeBuyCoins"));
    }

    /** Each Pras response code of a purchase without a purchase object, and a failure that has one. */
    @Test
    public void everyResponseCodeTakesItsRoute() throws Exception {
        Activity activity = launch().get();
        PrasBilling billing = new PrasBilling();
        billing.onStart(activity);
        Object[][] routes = {   // code, purchase object, ETS reports, what the engine is told to buy
            {1, null, asList("error_1455"), asList(NOTHING)},
            {-1005, null, asList("error_1455"), asList(NOTHING)},
            // already owned / bad response: restore from the inventory, whose two queries find nothing here
            {7, null, asList("error_1084", "error_1456", "error_1464", "error_1464"), asList(NOTHING, NOTHING)},
            {-1002, null, asList("error_1085", "error_1457", "error_1464", "error_1464"), asList(NOTHING, NOTHING)},
            {3, null, asList("error_1454"), asList("nativeBuyCoins error Error while purchase: PrasIabResult: Failed (response: 3) false   false")},
            {6, new PrasPurchase(PrasIapHelper.ITEM_TYPE_INAPP, JSON, "sig"), asList("error_1454"), asList("nativeBuyCoins error Error purchasing: "
                    + "PrasIabResult: Failed (response: 6) || originalJson=" + JSON + " || signature=sig || sku=hof_coins_1 || offer_id=offer_7 false   false")},
        };
        for (Object[] route : routes) {
            Engine.reset();
            Engine.answer("IsPrasUserTokenValid", true);
            billing.mPurchaseFinishedListener.onIabPurchaseFinished(new PrasIabResult((Integer) route[0], "Failed"), (PrasPurchase) route[1]);
            buys(((List<?>) route[3]).size());
            assertEquals(route[2], engine("nativeReportETS"));
            assertEquals(route[3], Engine.calls("nativeBuyCoins"));
        }
        assertEquals("restore", billing.GetPurchaseInfo());
    }

    /** Queries need restore on, a valid token and a request; a subscription without a pending offer is not consumed. */
    @Test
    public void inventoryGates() throws Exception {
        Activity activity = launch().get();
        PrasBilling disabled = new PrasBilling();
        disabled.onStart(activity);
        disabled.SetRestoreEnabled(false);
        disabled.checkInventory("RestoreBilling");
        assertTrue(calls("nativePrasInited", 1));
        assertEquals(0, Engine.count("IsPrasUserTokenValid"));

        PrasBilling billing = new PrasBilling();
        billing.onStart(activity);
        billing.checkInventory("RestoreBilling");   // SDK not ready: kept, replayed when set up, then stopped by the token
        assertTrue(calls("IsPrasUserTokenValid", 1));
        Engine.answer("IsPrasUserTokenValid", true);
        billing.checkInventory("ALREADY_OWNED");    // no purchase info and not a restore: nothing to do
        await(() -> false, 40);
        assertEquals(asList(), engine("nativeReportETS", "nativeBuyCoins"));

        ownOnStore(PrasIapHelper.ITEM_TYPE_SUBS);
        String sub = "nativeBuyCoins " + JSON + " sig true hof_coins_1 offer_7 true";
        billing.checkInventory("RestoreBilling");
        buys(1);
        assertEquals(asList("error_1464", sub), engine("nativeReportETS", "nativeBuyCoins"));
        Engine.answer("nativeIsExistInPendingWithOffer", true);
        billing.checkInventory("RestoreBilling");   // still owned; now with a pending offer it is consumed
        buys(2);
        assertEquals(asList("error_1464", "error_1464", "error_1462", "error_1460"), engine("nativeReportETS"));
        assertEquals(asList(sub, sub), Engine.calls("nativeBuyCoins"));
    }

    /** This build: RestoreBilling waits for the lobby, then only sets the Pras helper up (Pras restore is off on Google Play). */
    @Test
    public void googlePlayBuildRestoreStoreAndUpdateCalls() throws Exception {
        launch();
        Engine.answer("nativeGetTopScene", "CLoadingScene");
        HOFActivity.RestoreBilling("");
        await(() -> false, 40);                                    // each frame's Update asks for the top scene
        int asked = Engine.count("nativeGetTopScene");
        assertTrue(asked > 0);
        assertEquals(0, Engine.count("nativePrasInited"));
        Engine.answer("nativeGetTopScene", "CLobby");
        assertTrue(calls("nativePrasInited", 1));
        await(() -> false, 40);
        assertEquals(asked + 1, Engine.count("nativeGetTopScene"));   // the lobby ends the asking
        assertEquals(0, Engine.count("IsPrasUserTokenValid"));

        HOFActivity.BuyCoins("hof_coins_1", "offer_7", false);   // Google Play billing is a stub that answers nothing
        HOFActivity.CheckExternalOfferAvailability();
        HOFActivity.ReInitPaymentLibrary();
        Utility.OpenPaymentsSettings();
        assertFalse(HOFActivity.IsBillingLibraryReady());
        Utility.CheckAppUpdate();                                  // no update service on this market
        Utility.PreloadAppUpdate();
        Utility.PerformAppUpdate(false);
        HOFActivity.ReInitPrasPaymentLibrary();
        assertTrue(calls("nativePrasInited", 2));
        assertEquals(asList("onCheckUpdateResponse false", "onPreloadUpdateResponse 6", "onPerformUpdateResponse 6"),
                engine("on", "nativeOnExternal", "nativeBuyCoins", "nativeReportETS"));
    }

    /** The Pras VIP build: billing is Pras with restore on, so RestoreBilling delivers what the store still owns. */
    @Test
    public void prasBuildRestoresOwnedPurchaseAndAnswersStoreCalls() throws Exception {
        TestMarkets.use("IS_PRAS_VIP");
        ownOnStore(PrasIapHelper.ITEM_TYPE_INAPP);
        HOFActivity activity = launch().get();
        Engine.answer("IsPrasUserTokenValid", true);
        HOFActivity.RestoreBilling("hof_coins_1=0.99:100");
        buys(1);
        assertEquals("nativeBuyCoins " + JSON + " sig true hof_coins_1 offer_7 false", Engine.calls("nativeBuyCoins").get(0));
        assertEquals("0.98", activity.findBuyItem("hof_coins_1", false));

        Utility.OpenPaymentsSettings();
        assertFalse(HOFActivity.IsBillingLibraryReady());
        HOFActivity.CheckExternalOfferAvailability();              // external offers exist on Google Play billing only
        HOFActivity.ShowExternalOfferInfoDialog();
        HOFActivity.PrepareExternalOfferToken();
        HOFActivity.LaunchExternalOffer("s", "f");
        HOFActivity.LaunchAppDownloadLink("u");
        assertTrue(calls("onOpenPaymentSettingsResponse", 1));
        String no = " -1 Not a GooglePlayBilling instance";
        assertEquals(asList("nativeSetPrasPlatform true", "nativeOnExternalOfferAvailabilityResult false" + no,
                "nativeOnExternalOfferDialogResult" + no, "nativeOnExternalOfferTokenResult " + no, "nativeOnExternalOfferLaunchResult" + no,
                "nativeOnAppDownloadLaunchResult" + no, "onOpenPaymentSettingsResponse 3"),
                engine("nativeSetPrasPlatform", "nativeOnExternal", "nativeOnAppDownload", "onOpenPayment"));
    }

    /** In-app update on a Pras build: a check asked before the update SDK is set up is answered once billing inits it. */
    @Test
    public void prasUpdateAnswersThroughTheUpdateService() throws Exception {
        TestMarkets.use("IS_PRAS_REGULAR");
        launch();
        Engine.answer("nativeGetPrasStageName", "production");
        Utility.CheckAppUpdate();
        Utility.PreloadAppUpdate();
        assertEquals(asList("onPreloadUpdateResponse 6"), engine("on"));
        HOFActivity.ReInitPaymentLibrary();
        assertTrue(calls("onCheckUpdateResponse", 1));
        Utility.PerformAppUpdate(true);
        Utility.PreloadAppUpdate();
        assertTrue(calls("onPreloadUpdateResponse", 2));
        assertEquals(asList("onPreloadUpdateResponse 6", "onCheckUpdateResponse false", "onPerformUpdateResponse 6", "onPreloadUpdateResponse 6"), engine("on"));
    }

    /** The first market flag in TargetsManager's order wins (none: the market stays); it picks billing, update, platform. */
    @Test
    public void marketChoice() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        TargetsManager tm = TargetsManager.Get();
        Engine.reset();
        List<String> seen = new ArrayList<>();
        String[][] flags = {{"IS_SAMSUNG", "IS_AMAZONE"}, {"IS_SAMSUNG"}, {}, {"IS_PRAS_REGULAR", "IS_PLAYPHONE"}, {"IS_PLAYPHONE"}, {"IS_GOOGLE_PLAY"}};
        for (String[] set : flags) {
            for (String f : new String[] {"IS_GOOGLE_PLAY", "IS_AMAZONE", "IS_SAMSUNG", "IS_PRAS_REGULAR", "IS_PLAYPHONE"}) {
                TestMarkets.metaData().putBoolean(f, asList(set).contains(f));
            }
            tm.Init(activity);
            tm.SetupPlatformType();
            seen.add(tm.GetMarketType() + " " + tm.GetBilling().getClass().getSimpleName() + " " + tm.GetUpdate().getClass().getSimpleName()
                    + " " + tm.GetPrasPlatformString());
        }
        assertEquals(asList("eMT_Amazon AndroidBillingBase AndroidUpdateBase google_dtc", "eMT_Samsung AndroidBillingBase AndroidUpdateBase google_dtc",
                "eMT_Samsung AndroidBillingBase AndroidUpdateBase google_dtc", "eMT_PrasRegular PrasBilling PrasUpdate android",
                "eMT_Playphone GooglePlayBilling AndroidUpdateBase google_dtc", "eMT_GooglePlay GooglePlayBilling AndroidUpdateBase google_dtc"), seen);
        assertEquals(asList("nativeSetSamsungPlatform", "nativeSetSamsungPlatform", "nativeSetPrasPlatform false", "nativeSetPlayphonePlatform"), Engine.all());
    }
}
