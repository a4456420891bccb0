/*
 * Connects the game to the Amazon Appstore in-app purchasing SDK. setupIAPOnCreate registers this
 * object as the purchasing listener and loads a saved fulfill-all flag. getProductInfo, BuyCoins
 * and getPurchaseUpdates then send SDK requests whose answers arrive later in the listener
 * callbacks. Product data is converted to JSON and passed to native code, while purchase results
 * and unconsumed receipts go to GameSurfaceView.afterBuyCoinsAmazon and are marked fulfilled. The
 * offer id from the last BuyCoins call waits in a static field until its purchase response
 * arrives, and m_AIPState records whether a purchase is in progress.
 */
package com.tornevex.HouseOfFun.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.tornevex.HouseOfFun.GameSurfaceView;
import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.JniPurchases;
import com.tornevex.HouseOfFun.Jni.eErrorIds;
import com.tornevex.HouseOfFun.LogH;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonIap implements PurchasingListener {

	/**
	 * Offer id of the latest BuyCoins call, read back only when a SUCCESSFUL purchase response
	 * arrives; a second BuyCoins before the first response replaces it.
	 */
	private static String s_offer_id = "";
	/**
	 * Saved under "fulfillAll" in the "AmazonIap" preferences and true when never saved; while
	 * true, receipts from purchase updates are fulfilled without being reported to the game.
	 */
	static boolean needFulfillAll = false;
	/**
	 * BuyCoins sets eAIP_Started and onPurchaseResponse resets to eAIP_None; any other value
	 * arrives only through setAIPState, and abortAfterMinimize acts only on eAIP_MustAbort.
	 */
	private eAmazonIAP m_AIPState = eAmazonIAP.eAIP_None;

	public eAmazonIAP getAIPState() {
		return m_AIPState;
	}

	public void setAIPState(eAmazonIAP p_aipState) {
		m_AIPState = p_aipState;
	}

	public void setupIAPOnCreate(Context context) {
		// Registering with the application context keeps the listener independent of any single
		// activity's lifetime.
		PurchasingService.registerListener(context.getApplicationContext(), this);
		LogH.d("BILLING", "onCreate: registering PurchasingListener. Appstore SDK mode: " + LicensingService.getAppstoreSDKMode());
		SharedPreferences userPrefs = HOFActivity.GetHOFActivity().getSharedPreferences("AmazonIap", Context.MODE_PRIVATE);
		needFulfillAll = userPrefs.getBoolean("fulfillAll", true);
		LogH.d("BILLING", "needFulfillAll: " + needFulfillAll);
	}

	public static void getProductInfo(final String allSkus) {
		// An empty list is logged and not requested. The SKUs are split on commas without trimming, and
		// the set drops duplicates, so "a,b,a" requests two SKUs.
		if (allSkus.isEmpty()) {
			LogH.e("BILLING", "SKUs is empty");
			return;
		}

		Set<String> skus = new HashSet<String>();
		String[] skusArray = allSkus.split(",");
		for (String sku : skusArray) {
			LogH.i("BILLING", "Check product:" + sku);
			skus.add(sku);
		}
		// The answer is delivered asynchronously to onProductDataResponse, not returned here.
		PurchasingService.getProductData(skus);
	}


	public void getPurchaseUpdates() {
		LogH.i("BILLING", "");
		// Passing false asks only for receipts changed since the last sync, not the full history;
		// results arrive in onPurchaseUpdatesResponse.
		PurchasingService.getPurchaseUpdates(false);
	}

	/* PurchasingListener callbacks:
	 * 	onProductDataResponse
	 * 	onPurchaseResponse
	 * 	onPurchaseUpdatesResponse
	 * 	onUserDataResponse
	 */

	@Override
	public void onProductDataResponse(final ProductDataResponse response) {

		final ProductDataResponse.RequestStatus status = response.getRequestStatus();

		if (status == ProductDataResponse.RequestStatus.SUCCESSFUL) {

			try {
				// Builds {"result":[{"id":sku,"coins":n},...]} with unavailable SKUs first at 0
				// coins; for example, unavailable "a" plus product "b" with a 50-coin reward gives
				// {"result":[{"id":"a","coins":0},{"id":"b","coins":50}]}.
				JSONArray array = new JSONArray();

				final Set<String> unavailableSkus = response.getUnavailableSkus();
				for (String unavailableSku : unavailableSkus) {
					LogH.i("BILLING", "Unavailable SKU: " + unavailableSku);
					JSONObject unavailableProduct = new JSONObject();
					unavailableProduct.put("id", unavailableSku);
					unavailableProduct.put("coins", 0);
					array.put(unavailableProduct);

				}

				final Map<String, Product> products = response.getProductData();
				for (String key : products.keySet()) {
					Product product = products.get(key);
					LogH.d("BILLING", String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n AmazonCoins: %s\n",
							product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(), product.getDescription(), product.getCoinsReward()));
					JSONObject productJson = new JSONObject();
					productJson.put("id", product.getSku());
					// Products without a coins reward are reported with 0, the same as unavailable
					// SKUs.
					if (product.getCoinsReward() != null) {
						productJson.put("coins", product.getCoinsReward().getAmount());
					} else productJson.put("coins", 0);
					array.put(productJson);
				}

				JSONObject result = new JSONObject();
				result.put("result", array);

				String data = result.toString();
				LogH.i("BILLING", data);
				JniPurchases.nativeAmazonCoinsReceived(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			// Any status other than SUCCESSFUL is only logged, so native code gets no product
			// list.
			LogH.e("BILLING", "ProductDataRequestStatus: FAILED");
		}
	}


	/**
	 * Starts a purchase for store_id; the outcome is reported later through onPurchaseResponse,
	 * which reads the offer id stored here.
	 */
	public void BuyCoins(final String store_id, final String offer_id) {
		s_offer_id = offer_id;

		final RequestId requestId = PurchasingService.purchase(store_id);
		LogH.i("BILLING", "requestId (" + requestId + ")");

		JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_2030, "AmazonIap start purchase. store_id=" + store_id + "; offer_id=" + offer_id);

		m_AIPState = eAmazonIAP.eAIP_Started;
	}

	//Method for notifying the Amazon IAP server that the goods/service you are selling has been delivered to the user.
	public void notifyFulfillment(final String receiptId) {
		LogH.i("BILLING", "receiptId= " + receiptId);

		JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_2035, "AmazonIap consume started. receiptId = " + receiptId);

		PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
	}

	//Method that is called each time a purchase request completes
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		LogH.i("BILLING", "purchase Complete. response: " + purchaseResponse);

		// Cleared before the switch, so every response, including statuses with no case, ends the
		// in-progress state.
		m_AIPState = eAmazonIAP.eAIP_None;

		final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
		switch (status) {
			case SUCCESSFUL:
				final Receipt purchaseReceipt = purchaseResponse.getReceipt();
				JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_2032, "AmazonIap payment successful. sku=" + purchaseReceipt.getSku() +
						"; getReceiptId=" + purchaseReceipt.getReceiptId() + "; getUserId=" + purchaseResponse.getUserData().getUserId());

				// A new purchase is reported with the restored flag false and the offer id saved
				// by BuyCoins, then fulfilled right after.
				GameSurfaceView.Instance().afterBuyCoinsAmazon(
						purchaseResponse.getUserData().getUserId(),
						purchaseReceipt.getProductType().toString(),
						purchaseReceipt.getSku(),
						purchaseReceipt.getReceiptId(),
						false,
						s_offer_id);

				notifyFulfillment(purchaseReceipt.getReceiptId());

				break;

			case FAILED:
				JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_2034, "AmazonIap payment cancelled");

				// A cancelled or failed payment is reported with all empty strings, the same shape
				// abortAfterMinimize sends.
				GameSurfaceView.Instance().afterBuyCoinsAmazon(
						"",
						"",
						"",
						"",
						false,
						"");
				break;

			case INVALID_SKU:
				JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_2033, "AmazonIap payment failed: invalid sku");

				// Error statuses put "error" in the user id slot and the status name in the
				// product type slot.
				GameSurfaceView.Instance().afterBuyCoinsAmazon(
						"error",
						"INVALID_SKU",
						"",
						"",
						false,
						"");
				break;

			case NOT_SUPPORTED:
				JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_2033, "AmazonIap payment failed: payments not supported");

				GameSurfaceView.Instance().afterBuyCoinsAmazon(
						"error",
						"NOT_SUPPORTED",
						"",
						"",
						false,
						"");
				break;

			case ALREADY_PURCHASED:
				JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_2033, "AmazonIap payment failed: ALREADY_PURCHASED");

				GameSurfaceView.Instance().afterBuyCoinsAmazon(
						"error",
						"ALREADY_PURCHASED",
						"",
						"",
						false,
						"");
				break;
			// Unlisted statuses reach the game with no callback.
			default:
				break;
		}

	}

	public void abortAfterMinimize() {
		// Only eAIP_MustAbort triggers the report; the state itself is left unchanged here.
		if (m_AIPState.equals(eAmazonIAP.eAIP_MustAbort)) {
			//report the pending purchase to the game as aborted
			LogH.w("Abort purchase");
			GameSurfaceView.Instance().afterBuyCoinsAmazon(
					"",
					"",
					"",
					"",
					false,
					"");
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		LogH.d("BILLING", "");

		// Failed update requests are dropped silently.
		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			final List<Receipt> receipts = response.getReceipts();
			for (Receipt receipt : receipts) {
				LogH.i("BILLING", "receipt = " + receipt.toString());
				if (needFulfillAll) {
					//Consume all unconsumed purchases on the first install
					PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
					JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_2031, "AmazonIap found unconsumed purchase(first install). sku=" + receipt.getSku() + "; getReceiptId=" + receipt.getReceiptId());
					LogH.i("BILLING", "first install: fulfill item");
				} else {
					// After the first full pass, each receipt is both fulfilled and reported to
					// the game with the restored flag true and an empty offer id.
					final Receipt purchaseReceipt = receipt;
					PurchasingService.notifyFulfillment(purchaseReceipt.getReceiptId(), FulfillmentResult.FULFILLED);
					JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_2031, "AmazonIap found unconsumed purchase. sku=" + purchaseReceipt.getSku() + "; getReceiptId=" + purchaseReceipt.getReceiptId());

					LogH.i("billing", "purchaseResponse.getUserData() = " + response.getUserData().getUserId());
					LogH.i("billing", "purchaseReceipt.getProductType().toString() = " + purchaseReceipt.getProductType().toString());
					LogH.i("billing", "purchaseReceipt.getSku() = " + purchaseReceipt.getSku());
					LogH.i("billing", "purchaseReceipt.getReceiptId() = " + purchaseReceipt.getReceiptId());

					GameSurfaceView.Instance().afterBuyCoinsAmazon(
							response.getUserData().getUserId(),
							purchaseReceipt.getProductType().toString(),
							purchaseReceipt.getSku(),
							purchaseReceipt.getReceiptId(),
							true,
							"");
				}
			}
			// Results come in pages; the next page is requested until hasMore is false, and the
			// flag is cleared only after the last page, so a pass cut short leaves it true for the
			// next launch.
			if (response.hasMore()) {
				PurchasingService.getPurchaseUpdates(false);
			} else if (needFulfillAll){
				//Fulfilled all unconsumed items. Next time unconsumed items are passed to the game.
				needFulfillAll = false;
				SharedPreferences userPrefs = HOFActivity.GetHOFActivity().getSharedPreferences("AmazonIap", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = userPrefs.edit();
				editor.putBoolean("fulfillAll", false);
				// commit writes synchronously, so the cleared flag is on disk before this callback
				// returns.
				editor.commit();
			}
		}
	}

	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse) {

	}

	/**
	 * Purchase flow states held in m_AIPState.
	 */
	public enum eAmazonIAP {
		eAIP_None,
		eAIP_Started,
		eAIP_AmazonDialogOpened,
		eAIP_MustAbort,
	}

}
