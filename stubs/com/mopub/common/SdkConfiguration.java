// Stand-in for MoPub's SDK configuration (the SDK is not part of this project): the ad unit it starts with.
package com.mopub.common;

public class SdkConfiguration
{
    public final String adUnitId;

    private SdkConfiguration(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public static class Builder
    {
        private final String adUnitId;

        public Builder(String adUnitId)
        {
            this.adUnitId = adUnitId;
        }

        public SdkConfiguration build()
        {
            return new SdkConfiguration(adUnitId);
        }
    }
}
