// Stand-in for Mobvista's image interstitial callbacks (the SDK is not part of this project).
package com.mobvista.msdk.out;

public interface InterstitialListener
{
    void onInterstitialLoadSuccess();
    void onInterstitialLoadFail(String errorMsg);
    void onInterstitialShowSuccess();
    void onInterstitialShowFail(String errorMsg);
    void onInterstitialClosed();
    void onInterstitialAdClick();
}
