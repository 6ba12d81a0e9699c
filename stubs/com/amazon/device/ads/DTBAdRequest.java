// Stand-in for Amazon DTB's bid request (the SDK is not part of this project): answers on the main
// looper with a bid for the slot, or a failure before registration or for a slot in AdRegistration.noBid.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest
{
    private DTBAdSize size;

    public void setSizes(DTBAdSize... sizes)
    {
        size = sizes[0];
    }

    public void loadAd(DTBAdCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!AdRegistration.isInitialized()) callback.onFailure(new AdError("not registered"));
            else if (size == null || AdRegistration.noBid.contains(size.slotUUID)) callback.onFailure(new AdError("no bid"));
            else callback.onSuccess(new DTBAdResponse(size));
        });
    }
}
