package com.tornevex.HouseOfFun;

import static com.tornevex.HouseOfFun.TestMarkets.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;
import com.tornevex.HouseOfFun.util.AmazonIap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * J22: the Amazon build with the real Appstore SDK. The SDK's classes lack the stack map frames the JVM's verifier
 * needs, so Robolectric instruments them (which writes the frames); a medium-density device is too low-res for the
 * Amazon build, hence xhdpi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazon", qualifiers = "xhdpi")
public class AmazonIapTest {
    private static final String CANCEL = "nativeBuyCoinsAmazon     false ";
    private final UserData user = new UserDataBuilder().setUserId("amzn_user").setMarketplace("US").build();

    @Before
    public void amazonBuild() {
        TestMarkets.use("IS_AMAZONE");
    }

    private static Receipt receipt(String id) {
        return new ReceiptBuilder().setReceiptId(id).setSku("hof_coins_1").setProductType(ProductType.CONSUMABLE)
                .setPurchaseDate(new Date()).build();
    }

    private PurchaseResponse purchase(PurchaseResponse.RequestStatus status) {
        return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setUserData(user)
                .setReceipt(status == PurchaseResponse.RequestStatus.SUCCESSFUL ? receipt("rcpt_1") : null).build();
    }

    private PurchaseUpdatesResponse updates(boolean hasMore, Receipt... receipts) {
        return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user)
                .setReceipts(asList(receipts)).setHasMore(hasMore).build();
    }

    /** No Appstore here: a purchase left by minimising the app is aborted on return, and the SDK then answers FAILED. */
    @Test
    public void purchaseAbortedAfterMinimiseThenFailedBySdkWithoutAppstore() throws Exception {
        ActivityController<HOFActivity> c = AndroidHost.launch(AndroidHost.launcherIntent());
        HOFActivity.BuyCoins("hof_coins_1", "offer_7", false);
        await(() -> false, 50);
        assertEquals(asList("nativeReportETSErrorSeverityTyped error_2030 AmazonIap start purchase. store_id=hof_coins_1; offer_id=offer_7"),
                Engine.calls("nativeReportETSErrorSeverityTyped"));

        c.pause().stop().restart().resume();
        assertTrue(await(() -> Engine.count("nativeBuyCoinsAmazon") == 1, 5000));
        assertEquals(CANCEL, Engine.calls("nativeBuyCoinsAmazon").get(0));
        assertEquals(AmazonIap.eAmazonIAP.eAIP_None, c.get().m_amazonBilling.getAIPState());

        // The SDK retries binding the Appstore's command service with backoff for each queued task before it gives up.
        assertTrue(await(() -> Engine.count("nativeBuyCoinsAmazon") == 2, 120000));
        assertEquals(CANCEL, Engine.calls("nativeBuyCoinsAmazon").get(1));
        assertTrue(Engine.calls("nativeReportETSErrorSeverityTyped").get(1).startsWith("nativeReportETSErrorSeverityTyped error_2034 "));
    }

    @Test
    public void eachRequestStatusIsRoutedToTheGame() throws Exception {
        AmazonIap iap = AndroidHost.launch(AndroidHost.launcherIntent()).get().m_amazonBilling;

        iap.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.SUCCESSFUL));
        for (PurchaseResponse.RequestStatus s : new PurchaseResponse.RequestStatus[] {PurchaseResponse.RequestStatus.FAILED,
                PurchaseResponse.RequestStatus.INVALID_SKU, PurchaseResponse.RequestStatus.NOT_SUPPORTED,
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED}) {
            iap.onPurchaseResponse(purchase(s));
        }
        assertTrue(await(() -> Engine.count("nativeBuyCoinsAmazon") == 5, 5000));
        assertTrue(Engine.calls("nativeBuyCoinsAmazon").get(0).startsWith("nativeBuyCoinsAmazon amzn_user CONSUMABLE hof_coins_1 rcpt_1 false"));
        assertEquals(asList(CANCEL, "nativeBuyCoinsAmazon error INVALID_SKU   false ", "nativeBuyCoinsAmazon error NOT_SUPPORTED   false ",
                "nativeBuyCoinsAmazon error ALREADY_PURCHASED   false "), Engine.calls("nativeBuyCoinsAmazon").subList(1, 5));
        assertEquals(asList("error_2032", "error_2035", "error_2034", "error_2033", "error_2033", "error_2033"), etsIds());

        Map<String, Product> products = new LinkedHashMap<>();
        products.put("hof_coins_1", new ProductBuilder().setSku("hof_coins_1").setProductType(ProductType.CONSUMABLE)
                .setTitle("Coins").setDescription("d").setSmallIconUrl("u").setPrice("$0.99").setCoinsRewardAmount(50).build());
        products.put("hof_coins_2", new ProductBuilder().setSku("hof_coins_2").setProductType(ProductType.CONSUMABLE)
                .setTitle("More coins").setDescription("d").setSmallIconUrl("u").setPrice("$1.99").build());
        iap.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(products)
                .setUnavailableSkus(new HashSet<>(asList("hof_gone"))).build());
        iap.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.FAILED).setProductData(Collections.emptyMap())
                .setUnavailableSkus(Collections.emptySet()).build());
        assertEquals(asList("nativeAmazonCoinsReceived {\"result\":[{\"id\":\"hof_gone\",\"coins\":0},{\"id\":\"hof_coins_1\",\"coins\":50},"
                + "{\"id\":\"hof_coins_2\",\"coins\":0}]}"), Engine.calls("nativeAmazonCoinsReceived"));
    }

    /** On a first install the outstanding receipts are fulfilled without reaching the game; the last page ends that mode. */
    @Test
    public void firstInstallFulfilsOnlyThenPassesReceiptsToTheGame() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        AmazonIap iap = activity.m_amazonBilling;
        iap.onPurchaseUpdatesResponse(updates(true, receipt("old_1")));
        assertTrue(activity.getSharedPreferences("AmazonIap", Context.MODE_PRIVATE).getBoolean("fulfillAll", true));
        iap.onPurchaseUpdatesResponse(updates(false, receipt("old_2")));
        assertFalse(activity.getSharedPreferences("AmazonIap", Context.MODE_PRIVATE).getBoolean("fulfillAll", true));
        await(() -> false, 100);
        assertEquals(0, Engine.count("nativeBuyCoinsAmazon"));
        assertEquals(asList("error_2031", "error_2031"), etsIds());

        HOFActivity.RestoreBilling("");
        activity.Update();
        iap.onPurchaseUpdatesResponse(updates(false, receipt("new_1")));
        assertTrue(await(() -> Engine.count("nativeBuyCoinsAmazon") == 1, 5000));
        assertEquals("nativeBuyCoinsAmazon amzn_user CONSUMABLE hof_coins_1 new_1 true ", Engine.calls("nativeBuyCoinsAmazon").get(0));

        AmazonIap.getProductInfo("hof_coins_1,hof_coins_2,hof_coins_1");
        HOFActivity.notifyFulfillment("new_1");
        assertEquals("nativeReportETSErrorSeverityTyped error_2035 AmazonIap consume started. receiptId = new_1",
                Engine.calls("nativeReportETSErrorSeverityTyped").get(3));
    }

    private static java.util.List<String> etsIds() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String c : Engine.all()) {
            if (c.startsWith("nativeReportETSError")) ids.add(c.split(" ")[1]);
        }
        return ids;
    }
}
