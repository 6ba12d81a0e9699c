// Stand-in for Amazon DTB's bid response (the SDK is not part of this project): the bid's keywords
// for a MoPub ad request.
package com.amazon.device.ads;

public class DTBAdResponse
{
    private final DTBAdSize size;

    DTBAdResponse(DTBAdSize size)
    {
        this.size = size;
    }

    public String getMoPubKeywords()
    {
        return "amzn_b:" + size.slotUUID + ",amzn_h:" + size.width + "x" + size.height;
    }
}
