// Stand-in for Amazon DTB's MRAID policy choice (the SDK is not part of this project).
package com.amazon.device.ads;

public enum MRAIDPolicy
{
    NONE, DFP, MOPUB, CUSTOM
}
