// Stand-in for Amazon DTB's ad size of a slot (the SDK is not part of this project).
package com.amazon.device.ads;

public class DTBAdSize
{
    final int width;
    final int height;
    final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID)
    {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }
}
