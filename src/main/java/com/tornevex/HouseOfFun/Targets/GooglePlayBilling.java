/*
 * Adds no-op external offer and app download hooks on top of the do-nothing base billing target.
 */
package com.tornevex.HouseOfFun.Targets;

public class GooglePlayBilling extends AndroidBillingBase
{
	public void prepareExternalOfferToken(){}
	public void checkExternalOfferAvailability(){}
	public void launchExternalOffer(String iExternalOfferId, String iDeveloperPayload) { }
	public void launchAppDownload( String iPackageName ) {}
	public void showExternalOfferInfoDialog() { }
}
