// Stand-in for IronSource's demand-only interstitial callbacks (the SDK is not part of this project).
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface ISDemandOnlyInterstitialListener
{
    void onInterstitialAdReady(String instanceId);
    void onInterstitialAdLoadFailed(String instanceId, IronSourceError error);
    void onInterstitialAdOpened(String instanceId);
    void onInterstitialAdClosed(String instanceId);
    void onInterstitialAdShowSucceeded(String instanceId);
    void onInterstitialAdShowFailed(String instanceId, IronSourceError error);
    void onInterstitialAdClicked(String instanceId);
}
