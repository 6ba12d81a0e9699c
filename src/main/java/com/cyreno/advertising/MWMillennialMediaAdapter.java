/*
 * Adapts the Millennial Media interstitial SDK to the shared adapter flow. adapterInit checks the
 * configuration, and startNet performs global SDK setup once per process. request creates the ad
 * once, then either loads it directly or first requests a bid whose price decides whether to load.
 * The listener callbacks report loads, failures, clicks, dismissal and expiry through inherited
 * helpers. The static initialized flag is shared by all instances, and display shows the ad only
 * after isAdReady passes.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.millennialmedia.AppInfo;
import com.millennialmedia.BidRequestErrorStatus;
import com.millennialmedia.BidRequestListener;
import com.millennialmedia.CreativeInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;

import org.json.JSONObject;

public class MWMillennialMediaAdapter extends MWAdNetAdapter implements InterstitialAd.InterstitialListener {
    /**
     * Static, so SDK setup runs once per process; it is set before the SDK calls, so a setup that
     * throws is never retried.
     */
    private static boolean initialized = false;
    private InterstitialAd ad;
    /**
     * Price of the last winning bid; 0.0 means no bid, and getAdPrice then falls back to the
     * superclass value.
     */
    private double adPrice;

    public void adapterInit(JSONObject params) {
        netName = "Millennial Media";
        adPrice = 0.0;

        // Devices below API 16 are marked unusable here, and startNet repeats the check and
        // returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            unusable = true; return;
        }

        if (zoneID == null) {
            unusable = true;
            controller.logConfigError("zoneid missing source="+sourceName);
            return;
        }
        
	    String sdkVer = getSDKVersion();
	    // A version mismatch is only logged and the adapter stays usable; when reflection fails
	    // the reported version is "Unknown", which also logs.
	    if (!sdkVer.equals("6.8.3-400ff44")) {
		    controller.logConfigError("Source="+sourceName+", sdk version mismatch: "+sdkVer);
	    }
        
    }

	public void revokeConsent() {
		// Sets the consent data to "0" under the same key that startNet sets to "1" when consent
		// was obtained.
		MMSDK.setConsentData("mopub", "0");
	}

    public boolean startNet() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return false;
        if (!initialized) {
            try {
                initialized = true;
                MMSDK.initialize(activity.getApplication());

	            AppInfo appInfo = new AppInfo();
	            appInfo.setSiteId(netID);
                MMSDK.setAppInfo(appInfo);
		        MMSDK.setLocationEnabled(false);
		        // Consent-required mirrors the controller's GDPR flag, while consent data is set
		        // only when consent was obtained.
		        if (controller.subjectToGDPR) {
			        MMSDK.setConsentRequired(true);
		        }
		        else {
			        MMSDK.setConsentRequired(false);
		        }

		        if (controller.consentObtained) {
			        MMSDK.setConsentData("mopub", "1");
		        }

                return true;
            }
            catch (Throwable e) {
                // Failure returns false, but initialized stays true, so later calls return true
                // without retrying setup.
                log ("startNet exception: "+e.getMessage());
                return false;
            }
        }
        return true;
    }

    public boolean supportsBidder() { return true; }
    
    public String getSDKVersion() {
	    
        try {
            // Reflection reads the static VERSION field, so a missing class or field yields
            // "Unknown" instead of an exception.
            Class sdkClass = Class.forName("com.millennialmedia.MMSDK");
            return (String) sdkClass.getField("VERSION").get(sdkClass);
        } catch (Throwable e) {
            return "Unknown";
        }
    }

    public boolean request() {

        // The interstitial is created once and reused; if creation throws, ad stays null and the
        // next request tries again.
        if (this.ad == null) {
            try {
                this.ad = InterstitialAd.createInstance(this.zoneID);

                this.ad.setListener(this);
            }
            catch (MMException exception) {
                log("Request Exception: "+exception.getMessage());
                return false;
            }
        }

        // In bidder mode the load waits for the bid result; otherwise adID is cleared so onLoaded
        // can set it for the new ad.
        if (bidder) {
        	requestBid();
        }
        else {
	        adID = null;
	        this.ad.load(activity, null);
        }
        return true;
    }
	
	public void requestBid() {
		// Reset first, so a failed bid does not leave the previous price behind.
		adPrice = 0.0;
		
		InterstitialAd.InterstitialAdMetadata metaData = new InterstitialAd.InterstitialAdMetadata();
		
		try {
			InterstitialAd.requestBid(this.zoneID, metaData, new BidRequestListener() {
				
				//bid request succeeded gives the winning bids' price
				@Override
				public void onRequestSucceeded(String price) {
					adPrice = Double.parseDouble(price);
					// A price such as "0" parses to 0.0 and counts as no bid, so an error is
					// reported instead of loading.
					if (adPrice != 0.0) {
						log("Success requesting MMInterstitialAd bid at price: "+price);
						ad.load(activity, null);
					}
					else
						requestError();
				}
				
				//bid request failed gives an error status
				@Override
				public void onRequestFailed(BidRequestErrorStatus status) {
					log("Error requesting MMInterstitialAd bid: " + status.getDescription());
					requestError();
				}
			});
		} catch (MMException e) {
			e.printStackTrace();
			requestError();
		}
	}
	
	/**
	 * After a bid of "1.25" this returns 1.25; with no current bid the superclass price is used.
	 */
	public double getAdPrice() { if (adPrice == 0.0) return super.getAdPrice();
		return adPrice; }

    public boolean isAdReady() {
        if (ad == null) {
            return false;
        }
        // An expired ad counts as not ready, whatever the SDK reports for readiness.
        if (ad.hasExpired()) {
            return false;
        }

        return ad.isReady();
    }

    public boolean display() {

        if (!isAdReady()) {
            return false;
        }

        controller.setNoStartStop();

        try {
            this.ad.show(activity);
            return true;
        }
        catch (MMException exception) {
            log("Display Exception: "+exception.getMessage());
        }
        return false;
    }

    public void onClicked(InterstitialAd interstitialAd)
    {
        reportClick();
    }

    public void onLoaded(InterstitialAd interstitialAd) {

        try {
            CreativeInfo info = interstitialAd.getCreativeInfo();

            if (info != null) {
                String creativeId = info.getCreativeId();
                String demandSource = info.getDemandSource();

                // adID combines the demand source and creative id, e.g. "src" and "42" give
                // "src-42"; errors reading creative info are ignored, so success is still
                // reported.
                if (creativeId != null) {
                    if (demandSource != null)
                        adID = demandSource + "-" + creativeId;
                    else
                        adID = creativeId;
                }
            }
        }
        catch (Throwable e) { }


        requestSuccess();
    }

    public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus)
    {
        // The description is stored before requestError so the error carries the SDK's message.
        requestErrorMsg = errorStatus.getDescription();
        requestError();
    }

    public void onShown(InterstitialAd interstitialAd)
    {
    }

    public void onAdLeftApplication(InterstitialAd interstitialAd)
    {
    }

    public void onClosed(InterstitialAd interstitialAd)
    {
        adDismissed();
    }

    public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus)
    {
        // A failed show is handled like a close, so the dismissal flow still runs.
        adDismissed();
    }

    public void onExpired(InterstitialAd interstitialAd) { adExpired(); }

}
