// Stand-in for MoPub's ad error codes (the SDK is not part of this project).
package com.mopub.mobileads;

public enum MoPubErrorCode
{
    NO_FILL, EXPIRED, VIDEO_PLAYBACK_ERROR, NETWORK_INVALID_STATE
}
