/*
 * Wraps the Mintegral SDK to serve either a video or an image interstitial, chosen by the "video"
 * config parameter. adapterInit requires appid and appsignature, and startNet initializes the
 * shared static SDK once and sets its privacy authorizations. request lazily creates the handler
 * for the chosen type and loads it. Listener callbacks set adReady and report success, errors,
 * clicks and dismissal. display clears adReady, so each loaded ad is shown at most once.
 */
package com.cyreno.advertising;

import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.interstitialvideo.out.InterstitialVideoListenr;
import com.mobvista.msdk.interstitialvideo.out.MVInterstitialVideoHandler;
import com.mobvista.msdk.out.InterstitialListener;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MWMintegralAdapter extends MWAdNetAdapter implements InterstitialVideoListenr, InterstitialListener {
    /**
     * Static, so SDK initialization and privacy settings run only for the first startNet across
     * all instances.
     */
    private static boolean started = false;
    private String appID;
    private String appSignature;
    private boolean video;
    private static MobVistaSDK sdk;
    private MVInterstitialVideoHandler videoAd;
    private MVInterstitialHandler ad;
    private boolean adReady;

    public void adapterInit(JSONObject params) {

        netName = "Mintegral";

        try {
            // getString throws when the key is absent, leaving appID null so the adapter is marked
            // unusable.
            appID = params.getString("appid");
        }
        catch (Throwable e) { }
        if (appID == null) {
            unusable = true;
            controller.logConfigError("appid missing source="+sourceName);
            return;
        }

        try {
            appSignature = params.getString("appsignature");
        }
        catch (Throwable e) { }
        if (appSignature == null) {
            unusable = true;
            controller.logConfigError("appsignature missing source="+sourceName);
            return;
        }

        // Defaults to 1, so video mode is on unless the parameter is explicitly 0.
        if (getPositiveIntParam(params, "video", 1) == 0)
            video = false;
        else
            video = true;
    }

    public boolean startNet() {

        if (started == true)
            return true;

        started = true;

        sdk = MobVistaSDKFactory.getMobVistaSDK();

        Map<String, String> map = sdk.getMVConfigurationMap(appID, appSignature);
        sdk.init(map, activity);

		// Authorizations are granted when not subject to GDPR, or when subject to it with consent
		// obtained; subject without consent leaves them unset.
		if (controller.subjectToGDPR) {
			if (controller.consentObtained) {
				sdk.setUserPrivateInfoType(activity, "authority_android_id", 1);
				sdk.setUserPrivateInfoType(activity, "authority_device_id", 1);
				sdk.setUserPrivateInfoType(activity, "authority_general_data", 1);

			}
		}
		// Not subject to GDPR
		else {
			sdk.setUserPrivateInfoType(activity, "authority_android_id", 1);
			sdk.setUserPrivateInfoType(activity, "authority_device_id", 1);
			sdk.setUserPrivateInfoType(activity, "authority_general_data", 1);

		}
        return true;
    }

    public boolean request() {

        if (video) {
        	// Request ad for video
	        if (videoAd == null) {
		        videoAd = new MVInterstitialVideoHandler(activity, netID);
		        videoAd.setRewardVideoListener(this);
	        }
	        videoAd.load();
        }
        else {
            //Request image ad
            if (ad == null) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("unit_id", netID);
                ad = new MVInterstitialHandler(activity, map);
                ad.setInterstitialListener(this);
            }
            ad.preload();
        }
        return true;
    }

    /**
     * Set only by the load-success callbacks, and cleared by load failures and by display.
     */
    public boolean isAdReady() { return adReady; }

    public boolean display() {

        if (!isAdReady())
            return false;

        // Cleared before showing, so a second display returns false until another load succeeds.
        adReady = false;
        controller.setNoStartStop();

        if (video) {
            // Passes 1 when controller sounds are off and 2 otherwise.
            if (controller.sounds == false) {
                videoAd.playVideoMute(1);
            }
            else {
                videoAd.playVideoMute(2);
            }
            videoAd.show();
        }
        else {
            ad.show();
        }

        return true;
    }

    // Video Listener

    public void onVideoLoadSuccess(String sourceID)
    {
        adReady = true;
        requestSuccess();
    }

    public void onVideoLoadFail(String errorMsg)
    {
        requestErrorMsg = errorMsg;
        adReady = false;
        requestError();
    }

    public void onAdShow() {
        log ("onAdShow");
    }

    public void onAdClose(boolean isCompleteView)
    {
        adDismissed();
        // The video cache is cleared after close, and any failure is ignored because dismissal was
        // already reported.
        try { videoAd.clearVideoCache(); }
        catch (Throwable e) { }
    }

    public void onShowFail(String errorMsg) {
        log ("onShowFail msg="+errorMsg);
        adDismissed();
        // A show failure ends the ad and also disables the adapter, unlike a load failure, which
        // only reports an error.
        disableAdapter();
    }

    public void    onVideoAdClicked(String sourceID)
    {
        reportClick();
    }

    //  Ad Listener


    public void onInterstitialLoadSuccess()
    {
        adReady = true;
        requestSuccess();
    }

    public void onInterstitialLoadFail(String errorMsg)
    {
        requestErrorMsg = errorMsg;
        adReady = false;
        requestError();
    }

    public void onInterstitialShowSuccess()
    {

    }

    public void onInterstitialShowFail(String errorMsg)
    {
        log ("onInterstitialShowFail msg="+errorMsg);
        adDismissed();
        disableAdapter();
    }

    public void onInterstitialClosed()
    {
        adDismissed();
    }

    /**
     * Image and video clicks both report through reportClick.
     */
    public void    onInterstitialAdClick() { reportClick(); }
}
