// Stand-in for Mobvista's interstitial video callbacks (the SDK is not part of this project).
package com.mobvista.msdk.interstitialvideo.out;

public interface InterstitialVideoListenr
{
    void onVideoLoadSuccess(String unitId);
    void onVideoLoadFail(String errorMsg);
    void onAdShow();
    void onAdClose(boolean isCompleteView);
    void onShowFail(String errorMsg);
    void onVideoAdClicked(String unitId);
}
