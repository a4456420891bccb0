/*
 * Drives the Amazon build's in-app billing handler with responses made by the Appstore SDK's own
 * builders, and checks what reaches the engine. The game gets purchase calls, and each step is
 * also reported as a typed ETS error code. One test minimises the app during a purchase and waits
 * for the SDK to give up without an Appstore. Another feeds every purchase and product-data
 * status. The third walks the first-install mode kept in the "AmazonIap" shared preferences, where
 * old receipts are fulfilled silently until the last page.
 */
package com.tornevex.HouseOfFun;

import static com.tornevex.HouseOfFun.TestMarkets.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;

import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;
import com.tornevex.HouseOfFun.host.*;
import com.tornevex.HouseOfFun.util.AmazonIap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.*;

/**
 * The Amazon build over the real Appstore SDK. Its classes lack the stack map frames the JVM's verifier needs, so
 * Robolectric instruments them (which writes the frames); an mdpi device is too low-res for the Amazon build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AmazonIapTest {
    /**
     * The game call for a failed or cancelled purchase: the four fields before the flag are empty,
     * unlike a success such as "amzn_user CONSUMABLE hof_coins_1 rcpt_1 false".
     */
    private static final String CANCEL = "nativeBuyCoinsAmazon     false ";
    private final UserData user = new UserDataBuilder().setUserId("amzn_user").setMarketplace("US").build();

    @Before
    public void amazonBuild() {
        TestMarkets.use("IS_AMAZONE");
    }

    /**
     * A consumable receipt for hof_coins_1 dated now; only the receipt id differs between calls.
     */
    private static Receipt receipt(String id) {
        return new ReceiptBuilder().setReceiptId(id).setSku("hof_coins_1").setProductType(ProductType.CONSUMABLE).setPurchaseDate(new Date()).build();
    }

    /**
     * One page of purchase updates holding a single receipt; hasMore tells the handler whether
     * more pages follow, which matters for leaving first-install mode.
     */
    private PurchaseUpdatesResponse updates(boolean hasMore, Receipt receipt) {
        return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setUserData(user).setReceipts(asList(receipt)).setHasMore(hasMore).build();
    }

    /**
     * The second space-separated token of each ETS report is its code, such as error_2030.
     */
    static List<String> ets() {
        List<String> ids = new ArrayList<>();
        for (String c : Engine.calls("nativeReportETSErrorSeverityTyped")) ids.add(c.split(" ")[1]);
        return ids;
    }

    /** No Appstore here: a purchase left by minimising the app is aborted on return, and the SDK later answers FAILED. */
    @Test
    public void purchaseAbortedAfterMinimiseThenFailedBySdkWithoutAppstore() throws Exception {
        ActivityController<HOFActivity> c = launch();
        HOFActivity.BuyCoins("hof_coins_1", "offer_7", false);
        // The condition never holds, so this only lets 40 units of time pass before the start
        // report is read.
        await(() -> false, 40);
        assertEquals(asList("nativeReportETSErrorSeverityTyped error_2030 AmazonIap start purchase. store_id=hof_coins_1; offer_id=offer_7"),
                Engine.calls("nativeReportETSErrorSeverityTyped"));
        // Minimising and returning while the purchase is pending aborts it: one cancel call, and
        // the handler's state goes back to none.
        c.pause().stop().restart().resume();
        assertTrue(calls("nativeBuyCoinsAmazon", 1));
        assertEquals(AmazonIap.eAmazonIAP.eAIP_None, c.get().m_amazonBilling.getAIPState());
        // The SDK retries binding the Appstore's command service with backoff for each queued task, then gives up.
        assertTrue(await(() -> Engine.count("nativeBuyCoinsAmazon") == 2, 120000));
        // The abort and the SDK's later FAILED answer each give one cancel call, two in total.
        assertEquals(asList(CANCEL, CANCEL), Engine.calls("nativeBuyCoinsAmazon"));
        assertEquals(asList("error_2030", "error_2034"), ets());
    }

    @Test
    public void eachRequestStatusIsRoutedToTheGame() throws Exception {
        AmazonIap iap = launch().get().m_amazonBilling;
        // Every purchase status is sent once, and only SUCCESSFUL carries a receipt, since the
        // others are built with none.
        for (PurchaseResponse.RequestStatus s : PurchaseResponse.RequestStatus.values()) {
            iap.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(s).setUserData(user)
                    .setReceipt(s == PurchaseResponse.RequestStatus.SUCCESSFUL ? receipt("rcpt_1") : null).build());
        }
        assertTrue(calls("nativeBuyCoinsAmazon", 5));
        List<String> game = Engine.calls("nativeBuyCoinsAmazon");
        assertTrue(game.get(0).startsWith("nativeBuyCoinsAmazon amzn_user CONSUMABLE hof_coins_1 rcpt_1 false"));
        // After the success, the failure reaches the game as a blank cancel; the other statuses
        // send "error" with the status name and empty fields.
        assertEquals(asList(CANCEL, "nativeBuyCoinsAmazon error INVALID_SKU   false ", "nativeBuyCoinsAmazon error ALREADY_PURCHASED   false ",
                "nativeBuyCoinsAmazon error NOT_SUPPORTED   false "), game.subList(1, 5));
        // Six codes come from five responses, so at least one status is reported more than once.
        assertEquals(asList("error_2032", "error_2035", "error_2034", "error_2033", "error_2033", "error_2033"), ets());

        // Two products, one with 50 coins and one with 0, kept in insertion order by the
        // LinkedHashMap.
        Map<String, Product> products = new LinkedHashMap<>();
        for (int coins : new int[] {50, 0}) {
            products.put("hof_coins_" + coins, new ProductBuilder().setSku("hof_coins_" + coins).setProductType(ProductType.CONSUMABLE)
                    .setTitle("t").setDescription("d").setSmallIconUrl("u").setPrice("$0.99").setCoinsRewardAmount(coins).build());
        }
        for (ProductDataResponse.RequestStatus s : ProductDataResponse.RequestStatus.values()) {   // only SUCCESSFUL answers
            iap.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(s)
                    .setProductData(products).setUnavailableSkus(new HashSet<>(asList("hof_gone"))).build());
        }
        // Only one message reaches the game. The unavailable SKU comes first with 0 coins, then
        // the products in map order.
        assertEquals(asList("nativeAmazonCoinsReceived {\"result\":[{\"id\":\"hof_gone\",\"coins\":0},{\"id\":\"hof_coins_50\",\"coins\":50},"
                + "{\"id\":\"hof_coins_0\",\"coins\":0}]}"), Engine.calls("nativeAmazonCoinsReceived"));
    }

    /** On a first install the outstanding receipts are fulfilled without reaching the game; the last page ends that mode. */
    @Test
    public void firstInstallFulfilsOnlyThenPassesReceiptsToTheGame() throws Exception {
        HOFActivity activity = launch().get();
        AmazonIap iap = activity.m_amazonBilling;
        iap.onPurchaseUpdatesResponse(updates(true, receipt("old_1")));
        // The flag defaults to true when absent; after a page with more to come it is still set,
        // so first-install mode continues.
        assertTrue(activity.getSharedPreferences("AmazonIap", Context.MODE_PRIVATE).getBoolean("fulfillAll", true));
        iap.onPurchaseUpdatesResponse(updates(false, receipt("old_2")));
        // The last page (hasMore false) clears the flag, so later receipts go to the game.
        assertFalse(activity.getSharedPreferences("AmazonIap", Context.MODE_PRIVATE).getBoolean("fulfillAll", true));
        HOFActivity.RestoreBilling("");
        iap.onPurchaseUpdatesResponse(updates(false, receipt("new_1")));
        HOFActivity.notifyFulfillment("new_1");
        // A list with a repeated SKU is passed as one comma-separated string.
        AmazonIap.getProductInfo("hof_coins_1,hof_coins_2,hof_coins_1");
        AmazonIap.getProductInfo("");   // not requested: the SDK throws on an empty SKU
        assertTrue(calls("nativeBuyCoinsAmazon", 1));
        // Of the four receipts, only new_1, arriving after first-install mode ended, reaches the
        // game, and its trailing flag is true.
        assertEquals(asList("nativeBuyCoinsAmazon amzn_user CONSUMABLE hof_coins_1 new_1 true "), Engine.calls("nativeBuyCoinsAmazon"));
        assertEquals(asList("error_2031", "error_2031", "error_2031", "error_2035"), ets());
    }
}
