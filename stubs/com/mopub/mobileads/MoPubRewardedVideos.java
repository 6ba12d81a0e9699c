// Stand-in for MoPub's rewarded videos (the SDK is not part of this project): loads on the main looper
// (no fill for the units in MoPub.noFill); a shown video starts, completes and closes, closing first
// when the caller sets completeAfterClose.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.network.AdResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos
{
    public static boolean completeAfterClose;
    private static final Set<String> loaded = new HashSet<String>();
    private static MoPubRewardedVideoListener listener;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener l)
    {
        listener = l;
    }

    public static void loadRewardedVideo(String adUnitId)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (MoPub.noFill.contains(adUnitId)) {
                if (listener != null) listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
                return;
            }
            loaded.add(adUnitId);
            AdResponse.deliver(adUnitId, "rewarded_video", "vast");
            if (listener != null) listener.onRewardedVideoLoadSuccess(adUnitId);
        });
    }

    public static boolean hasRewardedVideo(String adUnitId)
    {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId)
    {
        if (!loaded.remove(adUnitId) || listener == null) return;
        final MoPubRewardedVideoListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onRewardedVideoStarted(adUnitId);
            Set<String> units = Collections.singleton(adUnitId);
            if (!completeAfterClose) l.onRewardedVideoCompleted(units, new MoPubReward("coins", 1));
            l.onRewardedVideoClosed(adUnitId);
            if (completeAfterClose) l.onRewardedVideoCompleted(units, new MoPubReward("coins", 1));
        });
    }
}
