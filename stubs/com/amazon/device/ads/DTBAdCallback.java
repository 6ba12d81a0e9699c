// Stand-in for Amazon DTB's bid callback (the SDK is not part of this project).
package com.amazon.device.ads;

public interface DTBAdCallback
{
    void onFailure(AdError adError);
    void onSuccess(DTBAdResponse adResponse);
}
