// Stand-in for Mobvista's interstitial video (the SDK is not part of this project): loads on the main
// looper (no fill before init or for MobVistaSDK.noFill), plays to the end with the mute mode set, closes.
package com.mobvista.msdk.interstitialvideo.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;

public class MVInterstitialVideoHandler
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String unitId;
    private InterstitialVideoListenr listener;
    private boolean cached;
    private int muteMode;

    public MVInterstitialVideoHandler(Context context, String unitId)
    {
        this.unitId = unitId;
    }

    public void setRewardVideoListener(InterstitialVideoListenr listener)
    {
        this.listener = listener;
    }

    public void load()
    {
        handler.post(() -> {
            cached = MobVistaSDKFactory.getMobVistaSDK().isInitialized() && !MobVistaSDK.noFill.contains(unitId);
            if (cached) listener.onVideoLoadSuccess(unitId);
            else listener.onVideoLoadFail("no fill");
        });
    }

    public void playVideoMute(int mode)
    {
        muteMode = mode;
    }

    public int getMuteMode()
    {
        return muteMode;
    }

    public void show()
    {
        handler.post(() -> {
            if (!cached) {
                listener.onShowFail("no video cached");
                return;
            }
            listener.onAdShow();
            listener.onAdClose(true);
        });
    }

    public void clearVideoCache()
    {
        cached = false;
    }
}
