// Stand-in for Mobvista's image interstitial (the SDK is not part of this project): preloads on the
// main looper (no fill before init or for MobVistaSDK.noFill), shows and closes.
package com.mobvista.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobvista.msdk.MobVistaSDK;

import java.util.Map;

public class MVInterstitialHandler
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String unitId;
    private InterstitialListener listener;
    private boolean loaded;

    public MVInterstitialHandler(Context context, Map<String, Object> properties)
    {
        unitId = (String) properties.get("unit_id");
    }

    public void setInterstitialListener(InterstitialListener listener)
    {
        this.listener = listener;
    }

    public void preload()
    {
        handler.post(() -> {
            loaded = MobVistaSDKFactory.getMobVistaSDK().isInitialized() && !MobVistaSDK.noFill.contains(unitId);
            if (loaded) listener.onInterstitialLoadSuccess();
            else listener.onInterstitialLoadFail("no fill");
        });
    }

    public void show()
    {
        handler.post(() -> {
            if (!loaded) {
                listener.onInterstitialShowFail("not loaded");
                return;
            }
            loaded = false;
            listener.onInterstitialShowSuccess();
            listener.onInterstitialClosed();
        });
    }
}
