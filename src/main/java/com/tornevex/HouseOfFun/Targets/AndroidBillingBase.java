/*
 * Default billing target whose methods do nothing, report nothing enabled or handled, and only log
 * when a purchase is attempted; targets such as PrasBilling override what they support. It also
 * holds state that subclasses share: the purchase info string, store and offer ids, and the
 * restore flag.
 */
package com.tornevex.HouseOfFun.Targets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.sentry.android.core.SentryLogcatAdapter;

public class AndroidBillingBase {
    
	/**
	 * PrasBilling.checkInventory ignores any request other than "RestoreBilling" while this stays
	 * empty.
	 */
	String m_purchase_info = "";
	String m_store_id = "";
	String m_offer_id = "";
	/**
	 * While false, PrasBilling.checkInventory skips the query and only re-initialises its helper.
	 */
	boolean m_restoreEnabled = true;
	
	public String GetPurchaseInfo(){ return m_purchase_info; }
	public void SetPurchaseInfo(String iPurchaseInfo) { m_purchase_info = iPurchaseInfo; }
	
	public void BuyCoins(Activity iActivity, String iSku, String iExtraData, boolean iIsSubs) {
		SentryLogcatAdapter.e( "AndroidBillingBase", "attempt to purchase on mock" );
    }

	public void AcknowledgePurchase() {}
	public boolean IsPurchaseEnabled() { return false; }
	public boolean CheckIabHelperEnabled() {
		return false;
	}
	public void onStart(Context iContext){}
	public void onStop(){}
	public boolean IsSetup() {
		return false;
	}
	public void ReInitPayments(){}
	public void OpenPaymentSettings(){}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void checkInventory( String iRequest ){};
	
	public boolean IsRestoreEnabled() {
		return m_restoreEnabled;
	}
	public void SetRestoreEnabled(boolean iEnable) {
		m_restoreEnabled = iEnable;
	}
	
}
