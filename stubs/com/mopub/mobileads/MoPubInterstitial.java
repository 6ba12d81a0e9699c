// Stand-in for MoPub's interstitial (the SDK is not part of this project): loads on the main looper
// (no fill for the units in MoPub.noFill), expires four hours after loading, shows and closes.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;
import com.mopub.network.AdResponse;

/**
 * Load cancels any pending expiry and answers on the main looper, with NO_FILL for units in
 * MoPub.noFill, or records an AdResponse and arms a four-hour EXPIRED failure. Keywords are
 * ignored in this stub, unlike MoPub. Show reports shown and dismissed at once, displaying
 * nothing, unlike MoPub.
 */
public class MoPubInterstitial
{
    public static final long EXPIRY_MS = 4 * 60 * 60 * 1000L;

    public interface InterstitialAdListener
    {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;

    private final Runnable expire = () -> {
        ready = false;
        if (listener != null) listener.onInterstitialFailed(this, MoPubErrorCode.EXPIRED);
    };

    public MoPubInterstitial(Activity activity, String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener)
    {
        this.listener = listener;
    }

    public void setKeywords(String keywords)
    {
        // The stand-in serves every request alike, so targeting keywords are not kept.
    }

    public void load()
    {
        handler.removeCallbacks(expire);
        ready = false;
        handler.post(() -> {
            if (MoPub.noFill.contains(adUnitId)) {
                if (listener != null) listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
                return;
            }
            ready = true;
            AdResponse.deliver(adUnitId, "html", "interstitial");
            handler.postDelayed(expire, EXPIRY_MS);
            if (listener != null) listener.onInterstitialLoaded(this);
        });
    }

    public boolean isReady()
    {
        return ready;
    }

    public boolean show()
    {
        if (!ready) return false;
        ready = false;
        handler.removeCallbacks(expire);
        handler.post(() -> {
            if (listener == null) return;
            listener.onInterstitialShown(this);
            listener.onInterstitialDismissed(this);
        });
        return true;
    }
}
