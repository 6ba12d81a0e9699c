// Stand-in for MoPub's external viewability manager (the SDK is not part of this project): its vendors.
package com.mopub.common;

public class ExternalViewabilitySessionManager
{
    public enum ViewabilityVendor { AVID, MOAT, ALL }
}
