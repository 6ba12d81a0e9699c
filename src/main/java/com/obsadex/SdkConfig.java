package com.obsadex;

/**
 * Settings of the ad requests.
 */
public final class SdkConfig {
    /** The campaign endpoint; set by the app's configuration before requests are made. */
    public static String campaignUrl = "";
}
