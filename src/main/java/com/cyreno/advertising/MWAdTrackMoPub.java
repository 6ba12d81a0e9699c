package com.cyreno.advertising;

import com.mopub.network.AdResponse;

/** Reads the MoPub ad server's response for an ad unit. */
public class MWAdTrackMoPub {
    /** The info of the last ad response for the unit, null when it had none. */
    public static MWMoPubAdInfo getResponse(final String adUnitId) {
        final AdResponse response = AdResponse.last(adUnitId);
        if (response == null) return null;
        final MWMoPubAdInfo info = new MWMoPubAdInfo();
        info.adDomain = response.getStringHeader("X-Addomain");
        info.bidderName = response.getStringHeader("X-Bidder");
        info.bidPrice = response.getStringHeader("X-Bid");
        info.chargePrice = response.getStringHeader("X-Price");
        info.fullAdType = response.getStringHeader("X-Fulladtype");
        info.adType = response.getStringHeader("X-Adtype");
        info.networkType = response.getStringHeader("X-Networktype");
        return info;
    }
}
