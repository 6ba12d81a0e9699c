// Stand-in for the IronSource SDK in demand-only mode (the SDK is not part of this project): loads
// interstitials on the main looper (no fill for the instances in noFill), shows and closes them.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;

import java.util.HashSet;
import java.util.Set;

public class IronSource
{
    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

    /** Instances whose loads fail, and placements that are capped; set by the caller. */
    public static final Set<String> noFill = new HashSet<String>();
    public static final Set<String> cappedPlacements = new HashSet<String>();
    public static boolean consent;
    private static final Set<String> loaded = new HashSet<String>();
    private static ISDemandOnlyInterstitialListener listener;
    private static String appKey;

    public static void setConsent(boolean given)
    {
        consent = given;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener l)
    {
        listener = l;
    }

    public static void initISDemandOnly(Activity activity, String key, AD_UNIT... units)
    {
        // Only the key is stored here, and a load fails while it is unset. The real SDK also
        // starts its ad networks here.
        appKey = key;
    }

    public static void loadISDemandOnlyInterstitial(String instanceId)
    {
        post(() -> {
            if (appKey == null || noFill.contains(instanceId)) {
                listener.onInterstitialAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
                return;
            }
            loaded.add(instanceId);
            listener.onInterstitialAdReady(instanceId);
        });
    }

    public static boolean isInterstitialPlacementCapped(String placement)
    {
        return cappedPlacements.contains(placement);
    }

    public static void showISDemandOnlyInterstitial(String instanceId, String placement)
    {
        final ISDemandOnlyInterstitialListener l = listener;
        post(() -> {
            if (!loaded.remove(instanceId)) {
                l.onInterstitialAdShowFailed(instanceId, new IronSourceError(520, "No ad loaded"));
                return;
            }
            // Opened, shown and closed all fire together in one posted task. The real SDK reports
            // the close only when the user dismisses the ad.
            l.onInterstitialAdOpened(instanceId);
            l.onInterstitialAdShowSucceeded(instanceId);
            l.onInterstitialAdClosed(instanceId);
        });
    }

    /**
     * These bodies are empty in this stub. The real SDK uses these calls to follow the activity's
     * lifecycle.
     */
    public static void onResume(Activity activity)
    {
    }

    public static void onPause(Activity activity)
    {
    }

    private static void post(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
