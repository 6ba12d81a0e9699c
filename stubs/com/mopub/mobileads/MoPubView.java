// Stand-in for MoPub's banner view (the SDK is not part of this project): each loadAd answers on the
// main looper with a banner, or a failure for the units in MoPub.noFill; it keeps its keywords.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.mopub.common.MoPub;
import com.mopub.network.AdResponse;

/**
 * Each loadAd answers on the main looper, and does nothing if no listener is set by then.
 * Autorefresh is only stored here and never reloads, unlike MoPub. Destroy drops the listener and
 * any pending answers.
 */
public class MoPubView extends FrameLayout
{
    public interface BannerAdListener
    {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BannerAdListener listener;
    private String adUnitId;
    private String keywords;
    private boolean autorefresh;

    public MoPubView(Context context)
    {
        super(context);
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener)
    {
        this.listener = listener;
    }

    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    public String getKeywords()
    {
        return keywords;
    }

    public void setAutorefreshEnabled(boolean enabled)
    {
        autorefresh = enabled;
    }

    public boolean getAutorefreshEnabled()
    {
        return autorefresh;
    }

    public void loadAd()
    {
        handler.post(() -> {
            if (listener == null) return;
            if (MoPub.noFill.contains(adUnitId)) {
                listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
                return;
            }
            AdResponse.deliver(adUnitId, "html", "banner");
            listener.onBannerLoaded(this);
        });
    }

    public void destroy()
    {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
