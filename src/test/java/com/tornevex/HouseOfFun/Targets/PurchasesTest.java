package com.tornevex.HouseOfFun.Targets;

import static com.tornevex.HouseOfFun.TestMarkets.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melravo.prasiaphelper.PrasIabResult;
import com.melravo.prasiaphelper.PrasIapHelper;
import com.melravo.prasiaphelper.PrasPurchase;
import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.TestMarkets;
import com.tornevex.HouseOfFun.Utility;
import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J21 (Pras purchases), J23 (other stores), J24 (in-app update) and the market choice they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    private static final String JSON = "{\"productId\":\"hof_coins_1\",\"developerPayload\":\"offer_7\"}";

    @After
    public void unpaid() {
        PrasIapHelper.sPurchaseFlow = PrasIapHelper.UNPAID;
    }

    /** The ETS error ids the engine was sent, in order. */
    private static List<String> ets() {
        List<String> ids = new ArrayList<>();
        for (String c : Engine.all()) {
            if (c.startsWith("nativeReportETSError")) ids.add(c.split(" ")[1]);
        }
        return ids;
    }

    private static void grantNext(final String itemType) {
        PrasIapHelper.sPurchaseFlow = (sku, payload) -> {
            try {
                return new PrasPurchase(itemType, "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}", "sig");
            } catch (Exception e) {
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
        await(() -> false, 50);
        PrasIapHelper.sPurchaseFlow = PrasIapHelper.UNPAID;
    }

    @Test
    public void buyCoinsThroughPrasEndsCancelledWhenUnpaid() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        HOFActivity.BuyCoins("hof_coins_1", "offer_7", false, true);
        assertTrue(await(() -> Engine.count("nativeBuyCoins") == 1, 5000));
        assertEquals("nativeBuyCoins   false   false", Engine.calls("nativeBuyCoins").get(0));
        assertEquals(asList("error_1452", "error_1455"), ets());
        assertEquals(1, Engine.count("nativePrasInited"));
    }

    @Test
    public void paidPurchaseGoesToVpmThenIsConsumedAndProvisioned() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        grantNext(PrasIapHelper.ITEM_TYPE_INAPP);
        HOFActivity.BuyCoins("hof_coins_1", "offer_7", false, true);
        assertTrue(await(() -> Engine.count("nativeBuyCoins") == 1, 5000));
        assertEquals(asList("AddPurchaseToVPM " + JSON + " sig offer_7"), Engine.calls("AddPurchaseToVPM"));
        assertEquals("nativeBuyCoins " + JSON + " sig false hof_coins_1 offer_7 false", Engine.calls("nativeBuyCoins").get(0));
        assertEquals(asList("error_1452", "error_1459", "error_1460"), ets());
    }

    /** Each Pras response code of a purchase without a purchase object, and a failure that has one. */
    @Test
    public void everyResponseCodeTakesItsRoute() throws Exception {
        Activity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        PrasBilling billing = new PrasBilling();
        billing.onStart(activity);

        for (int code : new int[] {1, -1005}) {
            Engine.reset();
            billing.mPurchaseFinishedListener.onIabPurchaseFinished(new PrasIabResult(code, "User canceled"), null);
            assertTrue(await(() -> Engine.count("nativeBuyCoins") == 1, 5000));
            assertEquals("nativeBuyCoins   false   false", Engine.calls("nativeBuyCoins").get(0));
            assertEquals(asList("error_1455"), ets());
        }

        // Already owned and bad response restore from the inventory (nothing owned here: both queries answer empty).
        Engine.reset();
        Engine.answer("IsPrasUserTokenValid", true);
        billing.mPurchaseFinishedListener.onIabPurchaseFinished(new PrasIabResult(7, "Item already owned"), null);
        assertTrue(await(() -> Engine.count("nativeBuyCoins") == 2, 5000));
        assertEquals(asList("nativeReportETSErrorTyped error_1084 Error! Item already owned. store_id: offer_id:"),
                Engine.calls("nativeReportETSErrorTyped"));
        assertEquals(asList("error_1084", "error_1456", "error_1464", "error_1464"), ets());
        assertEquals("restore", billing.GetPurchaseInfo());

        Engine.reset();
        Engine.answer("IsPrasUserTokenValid", true);
        billing.mPurchaseFinishedListener.onIabPurchaseFinished(new PrasIabResult(-1002, "Bad response"), null);
        assertTrue(await(() -> Engine.count("nativeBuyCoins") == 2, 5000));
        assertEquals(asList("nativeBuyCoins   false   false", "nativeBuyCoins   false   false"), Engine.calls("nativeBuyCoins"));
        assertEquals(asList("error_1085", "error_1457", "error_1464", "error_1464"), ets());

        Engine.reset();
        billing.mPurchaseFinishedListener.onIabPurchaseFinished(new PrasIabResult(3, "Billing unavailable"), null);
        assertTrue(await(() -> Engine.count("nativeBuyCoins") == 1, 5000));
        assertEquals("nativeBuyCoins error Error while purchase: PrasIabResult: Billing unavailable (response: 3) false   false",
                Engine.calls("nativeBuyCoins").get(0));
        assertEquals(asList("error_1454"), ets());

        Engine.reset();
        PrasPurchase purchase = new PrasPurchase(PrasIapHelper.ITEM_TYPE_INAPP, JSON, "sig");
        billing.mPurchaseFinishedListener.onIabPurchaseFinished(new PrasIabResult(6, "Error"), purchase);
        assertTrue(await(() -> Engine.count("nativeBuyCoins") == 1, 5000));
        assertEquals("nativeBuyCoins error Error purchasing: PrasIabResult: Error (response: 6) || originalJson=" + JSON
                + " || signature=sig || sku=hof_coins_1 || offer_id=offer_7 false   false", Engine.calls("nativeBuyCoins").get(0));
        assertEquals(0, Engine.count("AddPurchaseToVPM"));
    }

    /** checkInventory queries only when restore is on, the token is valid and there is a request; subscriptions without a pending offer are delivered unconsumed. */
    @Test
    public void inventoryGates() throws Exception {
        Activity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();

        PrasBilling disabled = new PrasBilling();
        disabled.onStart(activity);
        disabled.SetRestoreEnabled(false);
        Engine.answer("IsPrasUserTokenValid", true);
        disabled.checkInventory("RestoreBilling");
        assertTrue(await(() -> Engine.count("nativePrasInited") == 1, 5000));
        assertEquals(0, Engine.count("IsPrasUserTokenValid"));

        PrasBilling billing = new PrasBilling();
        billing.onStart(activity);
        Engine.reset();
        billing.checkInventory("RestoreBilling");   // not ready yet: kept and replayed when the SDK is set up
        assertTrue(await(() -> Engine.count("IsPrasUserTokenValid") == 1, 5000));
        assertEquals(1, Engine.count("nativePrasInited"));
        assertEquals(asList(), ets());              // invalid token: no query

        Engine.answer("IsPrasUserTokenValid", true);
        billing.checkInventory("ALREADY_OWNED");    // no purchase info and no restore request: nothing to do
        await(() -> false, 100);
        assertEquals(asList(), ets());

        ownOnStore(PrasIapHelper.ITEM_TYPE_SUBS);
        Engine.reset();
        Engine.answer("IsPrasUserTokenValid", true);
        billing.checkInventory("RestoreBilling");
        assertTrue(await(() -> Engine.count("nativeBuyCoins") == 1, 5000));
        assertEquals("nativeBuyCoins {\"productId\":\"hof_coins_1\",\"developerPayload\":\"offer_7\"} sig true hof_coins_1 offer_7 true",
                Engine.calls("nativeBuyCoins").get(0));
        assertEquals(asList("error_1464"), ets());  // the empty INAPP query; the subscription is not consumed

        Engine.answer("nativeIsExistInPendingWithOffer", true);
        billing.checkInventory("RestoreBilling");
        assertTrue(await(() -> Engine.count("nativeBuyCoins") == 2, 5000));
        assertEquals(asList("error_1464", "error_1464", "error_1462", "error_1460"), ets());
        assertEquals(Engine.calls("nativeBuyCoins").get(0), Engine.calls("nativeBuyCoins").get(1));
    }

    @Test
    public void restoreBillingWaitsForTheLobbyThenInitsThePrasHelper() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        Engine.answer("nativeGetTopScene", "CLoadingScene");
        HOFActivity.RestoreBilling("");
        activity.Update();
        await(() -> false, 100);
        assertEquals(0, Engine.count("nativePrasInited"));

        Engine.answer("nativeGetTopScene", "CLobby");
        activity.Update();
        activity.Update();
        assertTrue(await(() -> Engine.count("nativePrasInited") == 1, 5000));
        assertEquals(2, Engine.count("nativeGetTopScene"));
        assertEquals(0, Engine.count("IsPrasUserTokenValid"));  // restore through Pras is off on Google Play
    }

    /** The Pras VIP build: billing is Pras with restore on, so RestoreBilling delivers what the store still owns. */
    @Test
    public void prasBuildRestoresOwnedPurchaseAndAnswersStoreCalls() throws Exception {
        TestMarkets.use("IS_PRAS_VIP");
        ownOnStore(PrasIapHelper.ITEM_TYPE_INAPP);
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        assertEquals(asList("nativeSetPrasPlatform true"), Engine.calls("nativeSetPrasPlatform"));
        Engine.answer("IsPrasUserTokenValid", true);
        HOFActivity.RestoreBilling("hof_coins_1=0.99:100");
        activity.Update();
        assertTrue(await(() -> Engine.count("nativeBuyCoins") == 1, 5000));
        assertEquals("nativeBuyCoins " + JSON + " sig true hof_coins_1 offer_7 false", Engine.calls("nativeBuyCoins").get(0));
        assertEquals("0.98", activity.findBuyItem("hof_coins_1", false));

        Utility.OpenPaymentsSettings();
        assertTrue(await(() -> Engine.count("onOpenPaymentSettingsResponse") == 1, 5000));
        assertEquals("onOpenPaymentSettingsResponse 3", Engine.calls("onOpenPaymentSettingsResponse").get(0));

        // J23: the external offers exist on Google Play billing only, and IsBillingLibraryReady asks it alone.
        assertFalse(HOFActivity.IsBillingLibraryReady());
        HOFActivity.CheckExternalOfferAvailability();
        HOFActivity.ShowExternalOfferInfoDialog();
        HOFActivity.PrepareExternalOfferToken();
        HOFActivity.LaunchExternalOffer("s", "f");
        HOFActivity.LaunchAppDownloadLink("u");
        await(() -> false, 100);
        String why = "Not a GooglePlayBilling instance";
        assertEquals(asList("nativeOnExternalOfferAvailabilityResult false -1 " + why, "nativeOnExternalOfferDialogResult -1 " + why,
                "nativeOnExternalOfferTokenResult  -1 " + why, "nativeOnExternalOfferLaunchResult -1 " + why,
                "nativeOnAppDownloadLaunchResult -1 " + why),
                externalAnswers());
    }

    private static List<String> externalAnswers() {
        List<String> out = new ArrayList<>();
        for (String c : Engine.all()) {
            if (c.startsWith("nativeOnExternal") || c.startsWith("nativeOnAppDownload")) out.add(c);
        }
        return out;
    }

    /** J24: on the Pras build a check asked before the update SDK is set up is answered once billing inits it. */
    @Test
    public void prasUpdateAnswersThroughTheUpdateService() throws Exception {
        TestMarkets.use("IS_PRAS_REGULAR");
        AndroidHost.launch(AndroidHost.launcherIntent());
        Engine.answer("nativeGetPrasStageName", "production");
        Utility.CheckAppUpdate();
        Utility.PreloadAppUpdate();
        assertEquals(asList("onPreloadUpdateResponse 6"), Engine.calls("onPreloadUpdateResponse"));
        assertEquals(0, Engine.count("onCheckUpdateResponse"));

        HOFActivity.ReInitPaymentLibrary();
        assertTrue(await(() -> Engine.count("onCheckUpdateResponse") == 1, 5000));
        assertEquals("onCheckUpdateResponse false", Engine.calls("onCheckUpdateResponse").get(0));
        Utility.PerformAppUpdate(true);
        Utility.PreloadAppUpdate();
        assertTrue(await(() -> Engine.count("onPreloadUpdateResponse") == 2, 5000));
        assertEquals(asList("onPerformUpdateResponse 6"), Engine.calls("onPerformUpdateResponse"));
    }

    /** Google Play (this build): the base classes answer as written; only the Pras helper re-inits. */
    @Test
    public void googlePlayBuildStoreAndUpdateCalls() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        HOFActivity.BuyCoins("hof_coins_1", "offer_7", false);
        HOFActivity.StartAcknowledgePurchase();
        HOFActivity.CheckExternalOfferAvailability();
        HOFActivity.ReInitPaymentLibrary();
        Utility.OpenPaymentsSettings();
        assertFalse(HOFActivity.IsBillingLibraryReady());
        Utility.CheckAppUpdate();
        Utility.PreloadAppUpdate();
        Utility.PerformAppUpdate(false);
        await(() -> false, 200);
        assertEquals(asList("onCheckUpdateResponse false", "onPreloadUpdateResponse 6", "onPerformUpdateResponse 6"), answers());
        assertEquals(0, Engine.count("nativePrasInited"));

        HOFActivity.ReInitPrasPaymentLibrary();
        assertTrue(await(() -> Engine.count("nativePrasInited") == 1, 5000));
    }

    private static List<String> answers() {
        List<String> out = new ArrayList<>();
        for (String c : Engine.all()) {
            if (!c.startsWith("nativeIsLandscape") && !c.startsWith("nativeResume")) out.add(c);
        }
        return out;
    }

    /** TargetsManager: the first market flag in its order wins, and it picks the billing, update and platform calls. */
    @Test
    public void marketChoice() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        TargetsManager tm = TargetsManager.Get();
        Engine.reset();

        TestMarkets.use("IS_SAMSUNG");
        TestMarkets.metaData().putBoolean("IS_AMAZONE", true);
        tm.Init(activity);
        assertTrue(tm.IsAmazon());
        assertSame(AndroidBillingBase.class, tm.GetBilling().getClass());
        assertEquals("google_dtc", tm.GetPrasPlatformString());

        TestMarkets.metaData().putBoolean("IS_AMAZONE", false);
        tm.Init(activity);
        tm.SetupPlatformType();
        assertTrue(tm.IsSamsung());
        assertSame(AndroidBillingBase.class, tm.GetBilling().getClass());

        TestMarkets.metaData().putBoolean("IS_SAMSUNG", false);
        tm.Init(activity);                          // no flag set: the market stays as it was
        assertTrue(tm.IsSamsung());

        TestMarkets.metaData().putBoolean("IS_PRAS_REGULAR", true);
        TestMarkets.metaData().putBoolean("IS_PRODUCTION", false);
        tm.Init(activity);
        tm.SetupPlatformType();
        assertFalse(tm.IsProduction());
        assertSame(PrasBilling.class, tm.GetBilling().getClass());
        assertSame(PrasUpdate.class, tm.GetUpdate().getClass());
        assertEquals("android", tm.GetPrasPlatformString());

        TestMarkets.metaData().putBoolean("IS_PLAYPHONE", true);
        TestMarkets.metaData().putBoolean("IS_PRAS_REGULAR", false);
        tm.Init(activity);
        tm.SetupPlatformType();
        assertSame(GooglePlayBilling.class, tm.GetBilling().getClass());
        assertSame(AndroidUpdateBase.class, tm.GetUpdate().getClass());
        assertEquals(asList("nativeSetSamsungPlatform", "nativeSetPrasPlatform false", "nativeSetPlayphonePlatform"), Engine.all());

        TestMarkets.metaData().putBoolean("IS_GOOGLE_PLAY", true);
        tm.Init(activity);
        assertTrue(tm.IsGooglePlay());
        assertSame(GooglePlayBilling.class, tm.GetBilling().getClass());
        assertSame(PrasBilling.class, tm.GetPrasBilling().getClass());
    }
}
