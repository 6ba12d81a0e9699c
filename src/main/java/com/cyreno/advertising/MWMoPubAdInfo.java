/*
 * Plain holder for the response headers that MWAdTrackMoPub copies in; prices stay as strings, and
 * toString puts every field on one line for logging.
 */
package com.cyreno.advertising;

/** What the MoPub ad server said of one ad. */
public class MWMoPubAdInfo {
    public String adDomain;
    public String bidderName;
    public String bidPrice;
    public String chargePrice;
    public String fullAdType;
    public String adType;
    public String networkType;

    @Override
    public String toString() {
        return "domain=" + adDomain + " bidder=" + bidderName + " bid=" + bidPrice + " price=" + chargePrice
                + " fulladtype=" + fullAdType + " adtype=" + adType + " networktype=" + networkType;
    }
}
