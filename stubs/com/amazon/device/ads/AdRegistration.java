// Stand-in for Amazon's DTB ad registration (the SDK is not part of this project): keeps the app key,
// the MRAID policy, and the slots its caller wants to answer with no bid.
package com.amazon.device.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class AdRegistration
{
    /** Slots whose bid requests fail; set by the caller. */
    public static final Set<String> noBid = new HashSet<String>();
    private static AdRegistration instance;
    private static MRAIDPolicy policy = MRAIDPolicy.NONE;
    final String appKey;

    private AdRegistration(String appKey)
    {
        this.appKey = appKey;
    }

    public static AdRegistration getInstance(String appKey, Context context)
    {
        if (instance == null || !instance.appKey.equals(appKey)) instance = new AdRegistration(appKey);
        return instance;
    }

    static boolean isInitialized()
    {
        return instance != null;
    }

    public static void setMRAIDPolicy(MRAIDPolicy mraidPolicy)
    {
        policy = mraidPolicy;
    }

    public static MRAIDPolicy getMRAIDPolicy()
    {
        return policy;
    }
}
