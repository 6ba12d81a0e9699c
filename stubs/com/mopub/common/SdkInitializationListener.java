// Stand-in for MoPub's SDK initialisation callback (the SDK is not part of this project).
package com.mopub.common;

public interface SdkInitializationListener
{
    void onInitializationFinished();
}
