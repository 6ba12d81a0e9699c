// Stand-in for the MoPub SDK's entry point (the SDK is not part of this project): initialises at once,
// keeps the consent manager, and holds the ad units its caller wants to answer with no fill.
package com.mopub.common;

import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

import java.util.HashSet;
import java.util.Set;

public class MoPub
{
    public static final String SDK_VERSION = "stand-in";
    /** Ad units whose loads fail with NO_FILL; set by the caller. */
    public static final Set<String> noFill = new HashSet<String>();
    /** Viewability vendors turned off. */
    public static final Set<ExternalViewabilitySessionManager.ViewabilityVendor> disabledVendors =
            new HashSet<ExternalViewabilitySessionManager.ViewabilityVendor>();
    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();
    private static LocationAwareness locationAwareness = LocationAwareness.NORMAL;

    public enum LocationAwareness { NORMAL, TRUNCATED, DISABLED }

    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener)
    {
        if (listener != null) listener.onInitializationFinished();
    }

    public static void setLocationAwareness(LocationAwareness awareness)
    {
        locationAwareness = awareness;
    }

    public static PersonalInfoManager getPersonalInformationManager()
    {
        return personalInfoManager;
    }

    public static void disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor vendor)
    {
        disabledVendors.add(vendor);
    }
}
