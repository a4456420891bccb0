/*
 * Billing target that runs purchases and inventory restores through PrasIapHelper and reports
 * every outcome to the game via GameSurfaceView.afterBuyCoins and the native error reporter.
 * onStart must run first, because it creates the helper and the ready callback that every later
 * Init call uses. A purchase goes from launchPurchaseFlow to the purchase listener, which records
 * it natively and starts consumption; the consume listener then delivers it to the game.
 * checkInventory shares that consume listener. Both flows share m_needRecalcCoins and the last*
 * fields, which fill error reports when a consume result has no purchase data.
 */
package com.tornevex.HouseOfFun.Targets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tornevex.HouseOfFun.GameSurfaceView;
import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.Jni.JniCommon;
import com.tornevex.HouseOfFun.Jni.JniPurchases;
import com.tornevex.HouseOfFun.Jni.eErrorIds;
import com.melravo.prasiaphelper.PrasIabResult;
import com.melravo.prasiaphelper.PrasIapHelper;
import com.melravo.prasiaphelper.PrasInventory;
import com.melravo.prasiaphelper.PrasPurchase;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PrasBilling extends AndroidBillingBase {
	@Override
	public boolean CheckIabHelperEnabled()
	{
		// True once onStart has created the helper; nothing in this class sets it back to null.
		return (mHelper != null);
	}

	/**
	 * Copies of the most recently recorded purchase, set after a successful purchase and for each
	 * restored purchase; the consume listener falls back to them when its result carries no
	 * purchase.
	 */
	private String lastOriginalJson = "";
	private String lastSignature = "";
	private String lastSku = "";
	private String lastDeveloperPayload = "";
	// inventory request postponed until the SDK is ready
	private String savedInventoryRequest = "";

	@Override
	public void onStart(Context iContext) 
	{
		// The helper and callback are created only once, so repeated onStart calls keep the
		// existing ones.
		if( mHelper == null )
        {
        	mHelper = new PrasIapHelper( iContext );
        	
        	// Handed to Init and run when the SDK becomes ready: it notifies the native side, then
        	// replays the single inventory request that checkInventory saved while the SDK was not
        	// ready.
        	cb = new PrasIapHelper.PrasIapHelperCallback() 
        	{
				
				@Override
				public void callback() 
				{
					// Only the native notification is posted to the UI thread; the replay below
					// runs on whatever thread the helper calls back on.
					HOFActivity.GetHOFActivity().runOnUiThread( new Runnable () 
					{
						@Override
						public void run() {
							JniPurchases.nativePrasInited();
						}
					} );
					
					if (!savedInventoryRequest.isEmpty())
					{
						checkInventory( savedInventoryRequest );
						savedInventoryRequest = "";
					}
				}
			};

        	mHelper.EnableDebugLog();
        }	
	}
	
	@Override
	public void ReInitPayments()
	{
		// Passes true as iSetAfterDialog, where GetHelper always passes false.
		InitHelper(true);
	}
	
	private void InitHelper(boolean iSetAfterDialog)
	{
		String packageName;
		if (TargetsManager.Get().IsGooglePlay())
			packageName = "com.tornevex.HouseOfFun.googleplay"; // Google Play builds always use the same package name
		else
			packageName = HOFActivity.GetHOFActivity().getPackageName();
		
    	// nativeGetUID returns a double, so it is cast to long and joined to an empty string:
    	// 987654.0 becomes "987654". mHelper and cb must already exist from onStart.
    	mHelper.Init(""+(long)JniCommon.nativeGetUID(), JniCommon.nativeGetSessionID(), JniPurchases.nativeGetPrasUserToken(), JniCommon.nativeGetPrasConfigURL(), JniCommon.nativeGetPrasStageName(),
    	TargetsManager.Get().GetPrasPlatformString(), packageName, cb, iSetAfterDialog );
    	
    	// The activity's update setup re-runs, with the same flag, on every Init.
    	HOFActivity.GetHOFActivity().initPrasUpdate(iSetAfterDialog);
	}
	
	private PrasIapHelper GetHelper()
	{
		// Each access re-runs Init with freshly read UID, session, token and config values. A
		// single checkInventory call reaches this up to three times.
		InitHelper(false);
		
		return mHelper;
	}
	
	@Override
	public void BuyCoins( Activity iActivity, String iSku, String iExtraData, boolean iIsSubs ) 
	{	
		// Concatenating with an empty string turns a null iExtraData into "null" rather than
		// passing null on.
		String productIdentifier = ""+iExtraData;
		
		// Only failures while launching the flow are caught here; the purchase outcome arrives
		// later in mPurchaseFinishedListener.
		try
		{
			JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1452, "pras try to start to buy coins" );
			GetHelper().launchPurchaseFlow(iSku, productIdentifier, mPurchaseFinishedListener);
		}
		catch (Exception ex)
		{
			JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1453, "pras error start purchase" );
			SentryLogcatAdapter.e( "billing", "IllegalStateException exeption" );
			ex.printStackTrace();
			StringWriter sw = new StringWriter();
			ex.printStackTrace( new PrintWriter(sw) );
			String errorStack = sw.toString();
			
			// The full stack trace goes to afterBuyCoins as the second argument, with "error" as
			// the first, so the game gets the launch failure text.
			GameSurfaceView.Instance().afterBuyCoins("error", "Error while purchase: " + errorStack, false, "", "", false);
		}
	}
	
	@Override
	public boolean IsPurchaseEnabled() { return true; }
	
	@Override
	public boolean IsSetup() { return true; };
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reports every activity result as unhandled; purchase results in this class come through
		// the helper listeners.
		return false;
	}
	
    boolean verifyDeveloperPayload( PrasPurchase p )
    {
        // Returns true for every purchase, so any non-null purchase passes both the listener check
        // and the inventory filter.
        return true;
    }
    
	PrasIapHelper.OnPrasIabPurchaseFinishedListener mPurchaseFinishedListener;
    PrasIapHelper.OnPrasConsumeFinishedListener mConsumeFinishedListener;
	private PrasIapHelper.PrasIapHelperCallback cb;
	
	private final int PRAS_REQUEST_CODE = 10001;
	private PrasIapHelper mHelper = null;
    
    // Has this coins packet changed comparing with previous one?
    private boolean m_needRecalcCoins = false;
	
	@Override
	public void onStop() 
	{
	}
	
	public PrasBilling() {
    	// Splits on whether purchase data came back. With data, it reports a failure or records
    	// and consumes the purchase. Without data, it maps the response code to cancel, restore or
    	// error.
    	mPurchaseFinishedListener = new PrasIapHelper.OnPrasIabPurchaseFinishedListener() 
    	{
			public void onIabPurchaseFinished(PrasIabResult iResult, PrasPurchase iInfo) 
			{
    			Log.i( "billing", "Purchase finished: " + iResult + ", purchase: " + iInfo );
                if( iInfo != null )
                {   
                    String aSignature = iInfo.getSignature();
                	Log.i( "billing", "getSignature: " + aSignature );
                    // A failed result that carries purchase data ends the flow with an error
                    // report built from the purchase fields, and nothing is consumed.
                    if (iResult.isFailure()) 
                    {
                    	SentryLogcatAdapter.e( "billing", "Error purchasing: " + iResult );
                    	String aOriginalJson = iInfo.getOriginalJson();
                    	String aSignatureFail = iInfo.getSignature();
                    	String aSku = iInfo.getSku();
                    	String aOfferId = iInfo.getDeveloperPayload();
                    	
                    	String aErrorReport = "Error purchasing: " + iResult.toString();
                    	aErrorReport += " || originalJson=" + aOriginalJson;
                    	aErrorReport += " || signature=" + aSignatureFail;
                    	aErrorReport += " || sku=" + aSku;
                    	aErrorReport += " || offer_id=" + aOfferId;
                    	
                    	GameSurfaceView.Instance().afterBuyCoins("error", aErrorReport, false, "", "", false);
                        JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1454, "pras purchase error: " + aErrorReport );
                        return;
                    }
                    if( !verifyDeveloperPayload( iInfo ) ) 
                    {
                    	SentryLogcatAdapter.e( "billing", "Error purchasing. Authenticity verification failed." );
                        GameSurfaceView.Instance().afterBuyCoins("error", "Error purchasing. Authenticity verification failed.", false, "", "", false);
                        JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1458, "pras purchase error: verification failed" );
                        return;
                    }
                    Log.i( "billing", "Purchase successful. Consumption started." );
                    
                	// A direct purchase is delivered without coin recalculation; checkInventory
                	// sets this to true for restored purchases.
                	m_needRecalcCoins = false;
                	
                	// Recording happens before consumption starts, so it takes place whatever the
                	// consume result turns out to be.
                	JniPurchases.AddPurchaseToVPM( iInfo.getOriginalJson(), iInfo.getSignature(),
                    										  iInfo.getDeveloperPayload() );
                	// remember last purchase info for further reporting bugs
                	lastOriginalJson = iInfo.getOriginalJson();
                	lastSignature = iInfo.getSignature();
                	lastSku = iInfo.getSku();
                	lastDeveloperPayload = iInfo.getDeveloperPayload();
                	JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1459, "pras purchase success. Consumption has started." );
                    // Delivery to the game happens only in mConsumeFinishedListener, once
                    // consumption succeeds.
                    GetHelper().consumeAsync( iInfo, mConsumeFinishedListener  );
                } 
                else 
                {
                	SentryLogcatAdapter.e( "billing", iResult.getMessage() );
                	int aPriceCode = iResult.getResponse();
                	
                	// 1: user canceled, -1005: user canceled on the helper side
                	if( (aPriceCode == 1) || (aPriceCode == -1005) )
                	{
                		// Cancellation, by response code 1 or -1005, closes the flow with empty
                		// strings instead of the "error" marker.
                		GameSurfaceView.Instance().afterBuyCoins("", "", false, "", "", false);
                		JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1455, "pras purchase error: canceled" );
                	}
                    else if( aPriceCode == 7 ) // item already owned
                    {
                    	Log.d("billing", "Start Check Inventory (ALREADY_OWNED)");
                    	// Setting purchase info to "restore" lets the request pass the
                    	// checkInventory guard that drops requests other than "RestoreBilling"
                    	// while purchase info is empty. The owned item can then be found and
                    	// consumed by the inventory query.
                    	SetPurchaseInfo("restore");
                    	checkInventory("ALREADY_OWNED");
                    	JniCommon.nativeReportETSErrorTyped( eErrorIds.error_1084, "Error! Item already owned. store_id:" + m_store_id + " offer_id:" + m_offer_id );
                    	JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1456, "pras purchase error: already owned" );
                    }
                    else if( aPriceCode == -1002 ) // bad response
                    {
                    	Log.d("billing", "Start Check Inventory (BAD_RESPONSE)");
                    	// A bad response (-1002) takes the same restore path as an already-owned
                    	// item, with its own request name and error ids.
                    	SetPurchaseInfo("restore");
                    	checkInventory("BAD_RESPONSE");
                    	JniCommon.nativeReportETSErrorTyped( eErrorIds.error_1085, "Error! Bad response. store_id:" + m_store_id + " offer_id:" + m_offer_id );
                    	JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1457, "pras purchase error: bad response" );
                    }
                    else
                    {
                    	// Any other code, for example 3, ends the flow with an error report built
                    	// from the result text.
                    	GameSurfaceView.Instance().afterBuyCoins("error", "Error while purchase: " + iResult.toString(), false, "", "", false);
                    	JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1454, "pras purchase error: " + iResult.toString() );
                    }
                }
			}
		};
		
        // Shared by direct purchases and inventory restores; only a successful consume delivers
        // the purchase to the game.
        mConsumeFinishedListener = new PrasIapHelper.OnPrasConsumeFinishedListener() 
        {
            public void onConsumeFinished(PrasPurchase iInfo, PrasIabResult iResult) 
            {
            	Log.d( "billing", "Consumption finished. Purchase: " + iInfo + ", result: " + iResult);
                
                if (iResult.isSuccess()) 
                {
                    Log.d( "billing", "Consumption successful. Provisioning." );
                    
                    // m_needRecalcCoins tells the game which path produced the purchase: false
                    // after a direct purchase, true after a restore.
                    GameSurfaceView.Instance().afterBuyCoins( iInfo.getOriginalJson(), iInfo.getSignature(), m_needRecalcCoins, iInfo.getSku(),
                    								iInfo.getDeveloperPayload(), iInfo.isSubscription() );
                    JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1460, "pars purchase success. Consumption success" );
                }
                else 
                {
                	SentryLogcatAdapter.e( "billing", "Error while consuming: " + iResult );

                	// Falls back to the last recorded purchase when the failure carries no
                	// purchase data, so the report still names an sku and payload.
                	String aOriginalJson = lastOriginalJson;
                	String aSignature = lastSignature;
                	String aSku = lastSku;
                	String aOfferId = lastDeveloperPayload;
                	if( iInfo != null ){
                    	aOriginalJson = iInfo.getOriginalJson();
                    	aSignature = iInfo.getSignature();
                    	aSku = iInfo.getSku();
                    	aOfferId = iInfo.getDeveloperPayload();
                	}
                	
                	String aErrorReport = "Error while consuming: " + iResult.toString();
                	aErrorReport += " || originalJson=" + aOriginalJson;
                	aErrorReport += " || signature=" + aSignature;
                	aErrorReport += " || sku=" + aSku;
                	aErrorReport += " || offer_id=" + aOfferId;
                	
                	GameSurfaceView.Instance().afterBuyCoins("error", aErrorReport, false, "", "", false);
                	JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1461, "purchase success. Consumption error: " + aErrorReport );
                }
            }
        };
	}

	@Override
	public void checkInventory(String request)
	{
		// A disabled restore still calls GetHelper, which re-runs Init, before returning without a
		// query.
		if (!IsRestoreEnabled())
		{
			Log.d("billing", "Restore is disabled");
			GetHelper();
			return;
		}
		
		// While the SDK is not ready, only the latest request is kept: a later call overwrites it,
		// and the ready callback replays it.
		if(!GetHelper().IsReady())
		{
			Log.d("billing", "Sdk isnt ready");
			savedInventoryRequest = request;
			return;
		}
		
		// An invalid token drops the request outright; unlike the not-ready case, it is not saved.
		if (!JniPurchases.IsPrasUserTokenValid())
		{
			Log.d("billing", "Pras token is invalid. Do not start checking inventory");
			return;
		}
		
		// Without purchase info, only a "RestoreBilling" request goes on; the purchase listener
		// sets "restore" before issuing its own requests.
		if ("".equals(GetPurchaseInfo()) && !"RestoreBilling".equals(request))
			return;
		
		
		try
		{
			// Registered for both the in-app and the subscription query, so it can run twice per
			// checkInventory call, and each run ends the flow on its own.
			PrasIapHelper.PrasQueryInventoryFinishedListener mGotInventoryListener = new PrasIapHelper.PrasQueryInventoryFinishedListener() 
			{
		        public void onQueryInventoryFinished( PrasIabResult iResult, PrasInventory iInventory )
		        {
		        	Log.d( "billing", "zd." );
		            
		            // Is it a failure?
		            if (iResult.isFailure()) 
		            {
		            	Log.d( "billing", "Failed to query inventory: " + iResult );
		            	// A "RestoreBilling" request never calls afterBuyCoins on a failed query,
		            	// nor on a result with no verified purchase.
		            	if( !"RestoreBilling".equals(request) )
		            		GameSurfaceView.Instance().afterBuyCoins("", "", false, "", "", false);

		            	JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1463, "pras check inventory error: " + iResult.getMessage() );
		                return;
		            }
		            
		            Log.d( "billing", "Query inventory was successful." );

		            // Only the first non-null verified purchase is handled, because the loop
		            // returns after it; further purchases in the same result wait for a later
		            // check.
		            for( PrasPurchase aPurchase : iInventory.getAllPurchases() )
		            {
		            	if( aPurchase != null && verifyDeveloperPayload( aPurchase ) )
		                {
	                		// Set before the pending check below, so both the pending query and
	                		// the direct delivery receive true.
	                		m_needRecalcCoins = true;
	                		//save last purchase information
	                		lastOriginalJson = aPurchase.getOriginalJson();
	        				lastSignature = aPurchase.getSignature();
	        				lastSku = aPurchase.getSku();
	        				lastDeveloperPayload = aPurchase.getDeveloperPayload();
		                    
		                	// restore only subs which have pending subs or not subs at all
	        				if( aPurchase.isSubscription() 
	        					&& !JniPurchases.nativeIsExistInPendingWithOffer( aPurchase.getOriginalJson(), aPurchase.getSignature(), m_needRecalcCoins, aPurchase.getSku(), aPurchase.getDeveloperPayload() ) )
		                	{
		                		// A subscription with no pending offer goes straight to the game
		                		// and is not consumed, so it stays owned.
		                		Log.d( "billing", "We have " + aPurchase.getSku() + ". It is subscription and no pending offer. Skip consume" );
	        					GameSurfaceView.Instance().afterBuyCoins(aPurchase.getOriginalJson(), aPurchase.getSignature(), m_needRecalcCoins, aPurchase.getSku(), aPurchase.getDeveloperPayload(), aPurchase.isSubscription());
		                	}
		                	else // restore anither products
		                	{
		    		            // In-app products, and subscriptions that have a pending offer,
		    		            // are consumed; delivery then comes from mConsumeFinishedListener.
		    		            Log.d( "billing", "We have " + aPurchase.getSku() + ". Consuming it." );
		    		            GetHelper().consumeAsync(aPurchase, mConsumeFinishedListener);
		    		            
		    		            JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1462, "pras purchase restore. Start consume" );
		                	}
		    		        return;
		                }
		            }
		            // No verified purchase was found, so the flow is closed with empty strings
		            // unless this was a "RestoreBilling" request.
		            if( !"RestoreBilling".equals(request) )
		            	GameSurfaceView.Instance().afterBuyCoins("", "", false, "", "", false);
		            
		            JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1464, "pras check inventory success" );
		        }
		    };
		    
		    // Both product types are queried, each through its own GetHelper call and therefore
		    // its own Init.
		    GetHelper().queryInventoryAsync( mGotInventoryListener, "INAPP" );
		    GetHelper().queryInventoryAsync( mGotInventoryListener, "SUBS" );
		    
		}
		catch(Exception e)
		{
			// This catch covers starting the queries; a failed query arrives through the
			// listener's failure branch.
			e.printStackTrace();
			JniCommon.nativeReportETSErrorSeverityTyped(eErrorIds.error_1463, "pras check inventory error" );
		}		

	}
	
	@Override
    public void OpenPaymentSettings()
    {
    	GetHelper().openPaymentSettings(new PrasIapHelper.OnOpenDialogListener(){

    		@Override
            public void OnOpenDialogFinished(PrasIabResult result) {
            	Log.d("billing", "OpenPaymentSettings result: " + result);
            	// The result's raw response code is forwarded to the native side unchanged.
            	JniCommon.onOpenPaymentSettingsResponse(result.getResponse());
            }
        });
    }
}
