// Stand-in for Millennial Media's interstitial (the SDK is not part of this project): bids answer with
// the price the caller set for the placement in bids (none: no bid), loads answer on the main looper
// (no fill for MMSDK.noFill), a loaded ad expires after an hour, shows and closes.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Each load cancels any pending expiry and answers later on the main looper: placements in
 * MMSDK.noFill fail, others become ready, get a creative id counted across all instances, and
 * schedule onExpired after EXPIRY_MS. The listener must be set before that answer runs, since it
 * is called without a null check. Show clears ready, cancels expiry and then reports onShown and
 * onClosed at once without displaying anything, unlike the real SDK, where closing waits for the
 * user.
 */
public class InterstitialAd
{
    public static final long EXPIRY_MS = 60 * 60 * 1000L;
    /** Bid prices per placement; set by the caller. */
    public static final Map<String, String> bids = new HashMap<String, String>();
    private static int loads;

    public interface InterstitialListener
    {
        void onLoaded(InterstitialAd ad);
        void onLoadFailed(InterstitialAd ad, InterstitialErrorStatus status);
        void onShown(InterstitialAd ad);
        void onShowFailed(InterstitialAd ad, InterstitialErrorStatus status);
        void onClosed(InterstitialAd ad);
        void onClicked(InterstitialAd ad);
        void onAdLeftApplication(InterstitialAd ad);
        void onExpired(InterstitialAd ad);
    }

    public static class InterstitialErrorStatus
    {
        private final String description;

        InterstitialErrorStatus(String description)
        {
            this.description = description;
        }

        public String getDescription()
        {
            return description;
        }
    }

    public static class InterstitialAdMetadata
    {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialListener listener;
    private CreativeInfo creativeInfo;
    private boolean ready;
    private boolean expired;

    private final Runnable expire = () -> {
        expired = true;
        if (listener != null) listener.onExpired(this);
    };

    private InterstitialAd(String placementId)
    {
        this.placementId = placementId;
    }

    public static InterstitialAd createInstance(String placementId) throws MMException
    {
        if (!MMSDK.initialized) throw new MMException("SDK not initialized");
        return new InterstitialAd(placementId);
    }

    public static void requestBid(String placementId, InterstitialAdMetadata metadata, BidRequestListener listener) throws MMException
    {
        if (!MMSDK.initialized) throw new MMException("SDK not initialized");
        final String price = bids.get(placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (price == null) listener.onRequestFailed(new BidRequestErrorStatus("no bid"));
            else listener.onRequestSucceeded(price);
        });
    }

    public void setListener(InterstitialListener listener)
    {
        this.listener = listener;
    }

    public void load(Context context, InterstitialAdMetadata metadata)
    {
        handler.removeCallbacks(expire);
        ready = expired = false;
        handler.post(() -> {
            if (MMSDK.noFill.contains(placementId)) {
                listener.onLoadFailed(this, new InterstitialErrorStatus("no fill"));
                return;
            }
            ready = true;
            creativeInfo = new CreativeInfo(String.valueOf(++loads), "mm");
            handler.postDelayed(expire, EXPIRY_MS);
            listener.onLoaded(this);
        });
    }

    public boolean isReady()
    {
        return ready;
    }

    public boolean hasExpired()
    {
        return expired;
    }

    public CreativeInfo getCreativeInfo()
    {
        return creativeInfo;
    }

    public void show(Context context) throws MMException
    {
        if (!ready || expired) throw new MMException("no ad loaded");
        ready = false;
        handler.removeCallbacks(expire);
        handler.post(() -> {
            listener.onShown(this);
            listener.onClosed(this);
        });
    }
}
