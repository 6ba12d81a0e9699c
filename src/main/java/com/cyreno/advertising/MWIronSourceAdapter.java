/*
 * Connects the ad-network controller to the IronSource demand-only interstitial SDK. adapterInit
 * reads "appid" and marks the adapter unusable when it or zoneID is missing. startNet sets GDPR
 * consent and initializes the SDK once per process, request loads an interstitial for zoneID, and
 * display shows it after onInterstitialAdReady has set adReady. SDK callbacks report back through
 * requestSuccess, requestError, adDismissed and reportClick. startNet, request and display return
 * false in rewarded mode, and the rewarded listener methods do nothing.
 */
package com.cyreno.advertising;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import org.json.JSONObject;

public class MWIronSourceAdapter extends MWAdNetAdapter implements ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {

	/**
	 * Static, so one SDK initialization is shared by every adapter instance.
	 */
	private static boolean initialized;
	private boolean adReady;
	/**
	 * Static lock that allows one interstitial load at a time across all instances; the ready and
	 * load-failed callbacks clear it.
	 */
	private static boolean IronSourceInProgress;
	private String appID;

	public MWIronSourceAdapter() { }

	@Override
	public void adapterInit(JSONObject params) {
		netName = "IronSource";
		try {
			appID = params.getString("appid");
		}
		catch (Throwable t) {}
		if (appID == null) { 
			unusable = true;
			controller.logConfigError("appid missing source="+sourceName);
			return;
		}
		if (zoneID == null) {
			unusable = true;
			controller.logConfigError("zoneid missing source="+sourceName);
		}
	}
	
	@Override
	public void revokeConsent() {
		IronSource.setConsent(false);
	}

	@Override
	public boolean startNet() {
		log("startNet");
		adReady = false;
		// After the first initialization, later calls only reset adReady and return true, so
		// consent keeps its first setting.
		if (initialized) return true;
		// Consent is withheld when GDPR applies and consent has not been obtained.
		if (controller.subjectToGDPR && !controller.consentObtained)
			IronSource.setConsent(false);
		else
			IronSource.setConsent(true);
		if (rewarded) return false;
		IronSource.setISDemandOnlyInterstitialListener(this);
		IronSource.initISDemandOnly(activity, appID, IronSource.AD_UNIT.INTERSTITIAL);
		initialized = true;
		return true;
	}

	@Override
	public boolean isAdReady() {
		return adReady;
	}

	@Override
	public boolean request() {
		log("request");
		if (IronSourceInProgress) {
			log("Another IronSource request in progress");
			return false;
		}
		IronSourceInProgress = true;
		if (rewarded) return false;
		IronSource.setISDemandOnlyInterstitialListener(this);
		adReady = false;
		IronSource.loadISDemandOnlyInterstitial(zoneID);
		return true;
	}

	@Override
	public boolean display() {
		log("display");
		// Returns false without showing when the placement named by netID is capped or no ad has
		// loaded.
		if (IronSource.isInterstitialPlacementCapped(netID)) return false;
		if (!adReady) return false;
		if (rewarded) return false;
		controller.setNoStartStop();
		IronSource.setISDemandOnlyInterstitialListener(this);
		IronSource.showISDemandOnlyInterstitial(zoneID, netID);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		IronSource.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		IronSource.onPause(activity);
	}

	@Override
	public void onInterstitialAdReady(String instanceId) {
		IronSourceInProgress = false;
		// Only the first ready callback after a request reports success.
		if (!adReady) {
			adReady = true;
			requestSuccess();
		}
	}

	@Override
	public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceErr) {
		IronSourceInProgress = false;
		log("No ad, error: "+ironSourceErr.getErrorMessage());
		requestError();
	}

	@Override
	public void onInterstitialAdOpened(String instanceId) {
		log("onInterstitialAdOpened");
	}

	@Override
	public void onInterstitialAdClosed(String instanceId) {
		log("onInterstitialAdClosed");
		adDismissed();
	}

	@Override
	public void onInterstitialAdShowSucceeded(String instanceId) {
		log("onInterstitialAdShowSucceeded");
	}

	@Override
	public void onInterstitialAdShowFailed(String instanceId, IronSourceError error) {
		log("Error while displaying ad: "+error.getErrorMessage());
		adDismissed();
		// A failed show both closes out the ad and disables this adapter.
		disableAdapter();
	}

	@Override
	public void onInterstitialAdClicked(String instanceId) {
		reportClick();
	}

	@Override
	public String getSDKVersion() { 
		return "unknown";
	}

	@Override
	public void onRewardedVideoAdClicked(String instanceId, Placement placement) {

	}

	@Override
	public void onRewardedVideoAdClosed(String instanceId) {

	}

	@Override
	public void onRewardedVideoAdOpened(String instanceId) {

	}

	@Override
	public void onRewardedVideoAdRewarded(String instanceId, Placement placement) {

	}

	@Override
	public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error) {

	}

	@Override
	public void onRewardedVideoAvailabilityChanged(String instanceId, boolean canShowAd) {

	}
}
