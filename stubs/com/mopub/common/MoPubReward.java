// Stand-in for MoPub's reward of a completed rewarded video (the SDK is not part of this project).
package com.mopub.common;

public class MoPubReward
{
}
