// Stand-in for the Flurry analytics SDK's session listener.
package com.flurry.android;

public interface FlurryAgentListener
{
    void onSessionStarted();
}
