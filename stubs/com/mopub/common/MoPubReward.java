// Stand-in for MoPub's reward of a completed rewarded video (the SDK is not part of this project).
package com.mopub.common;

public class MoPubReward
{
    public final String label;
    public final int amount;

    public MoPubReward(String label, int amount)
    {
        this.label = label;
        this.amount = amount;
    }
}
