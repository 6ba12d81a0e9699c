package com.cyreno.advertising;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base of the ad network adapters. The controller makes one per configured source; the tiers that
 * list it ask it for requests and displays, and its SDK callbacks come back here.
 */
public abstract class MWAdNetAdapter {
    public boolean unusable;
    public boolean enabled = true;
    protected MWAdNetController controller;
    protected Activity activity;
    protected String sourceName;
    protected String netName;
    protected String netID;
    protected String zoneID;
    protected String keywords;
    protected String adID;
    protected String requestErrorMsg;
    protected int attempts;
    protected int requestErrors;
    protected boolean tablet;
    protected boolean clicked;
    protected boolean rewarded;
    protected boolean banners;
    protected boolean nativeAds;
    protected boolean bidder;
    protected boolean netStarted;
    protected boolean requestInProgress;
    protected long requestStartTime;
    protected long responseTime;
    protected long displayTime;
    protected long dismissTime;
    protected MWAdNetTier activeTier; // the banner Tier this adapter serves
    protected MWAdNetTier requestTier; // the Tier that asked for the current request
    protected final ArrayList<MWAdNetTier> tiers = new ArrayList<MWAdNetTier>();

    /** Reads the source's own params; marks the adapter unusable and logs what is missing. */
    public abstract void adapterInit(JSONObject params);

    public boolean startNet() { return true; }
    public boolean request() { return false; }
    public boolean display() { return false; }
    public boolean isAdReady() { return false; }
    public boolean supportsBanners() { return false; }
    public boolean supportsNative() { return false; }
    public boolean supportsBidder() { return false; }
    public double getAdPrice() { return 0.0; }
    public View getBanner(Activity a) { return null; }
    public void clearBanner() { }
    public boolean getNative(ACNativeAdRequest request) { return false; }
    public boolean doesNotifyOfReward() { return false; }
    public void readCreativeId(String adUnitID) { }
    public String getAdResponseInfo() { return null; }
    public void addInfoToEvent(HashMap<String, Object> data) { }
    public void onStart() { }
    public void onStop() { }
    public void onPause() { }
    public void onResume() { }
    public void revokeConsent() { }
    public String getSDKVersion() { return "Unknown"; }

    /** Starts the SDK once; false while it cannot be started. */
    protected boolean startOnce() {
        if (!netStarted) netStarted = startNet();
        return netStarted;
    }

    protected boolean preRequest(final MWAdNetTier tier) {
        if (!enabled || unusable || !startOnce()) return false;
        if (requestInProgress) {
            log("request in progress");
            return false;
        }
        requestTier = tier;
        requestInProgress = true;
        requestErrorMsg = null;
        requestStartTime = System.currentTimeMillis();
        if (request()) return true;
        requestError();
        return false;
    }

    protected boolean preDisplay(final MWAdNetTier tier) {
        if (!enabled || !isAdReady()) return false;
        clicked = false;
        if (!display()) return false;
        displayTime = System.currentTimeMillis();
        return true;
    }

    protected void requestSuccess() {
        requestInProgress = false;
        requestErrors = 0;
        responseTime = System.currentTimeMillis() - requestStartTime;
        log("requestSuccess");
        if (requestTier != null) requestTier.requestSuccess(this);
    }

    protected void requestError() {
        requestInProgress = false;
        responseTime = System.currentTimeMillis() - requestStartTime;
        log("requestError " + requestErrorMsg);
        // the adapter stays enabled through errors up to attempts
        if (++requestErrors > attempts) disableAdapter();
        if (requestTier != null) requestTier.requestError(this);
    }

    protected void adDismissed() {
        dismissTime = System.currentTimeMillis();
        controller.adDismissed(this);
        if (rewarded && !doesNotifyOfReward()) adRewarded();
    }

    protected void adRewarded() {
        controller.adRewarded(this);
    }

    protected void adExpired() {
        log("adExpired");
        for (MWAdNetTier tier : new ArrayList<MWAdNetTier>(tiers)) tier.adExpired(this);
    }

    protected void reportClick() {
        clicked = true;
        controller.adClicked(this);
    }

    protected void disableAdapter() {
        log("disableAdapter");
        enabled = false;
        for (MWAdNetTier tier : new ArrayList<MWAdNetTier>(tiers)) tier.removeAdapter(this);
    }

    protected void addTier(final MWAdNetTier tier) {
        if (!tiers.contains(tier)) tiers.add(tier);
    }

    protected void removeTier(final MWAdNetTier tier) {
        tiers.remove(tier);
        if (activeTier == tier) activeTier = null;
        if (requestTier == tier) requestTier = null;
    }

    protected void log(final String logMsg) {
        if (MWAdNetController.logging) Log.e("MWAdNetAdapter", sourceName + ": " + logMsg);
    }

    protected int getPositiveIntParam(final JSONObject params, final String parm, final int defaultValue) {
        try {
            final int number = params.getInt(parm);
            if (number < 0) controller.logConfigError("negative value for " + parm + " source:" + sourceName);
            return number;
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    protected void checkUnity() {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            controller.unity = true;
        } catch (Throwable e) { }
    }
}
