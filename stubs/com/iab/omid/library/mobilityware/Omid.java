// Stand-in for the OM SDK's entry point (IAB Open Measurement): activation succeeds for its own
// API version given an application context.
package com.iab.omid.library.mobilityware;

import android.content.Context;

public final class Omid
{
    private static final String VERSION = "1.2.0";

    public static String getVersion()
    {
        return VERSION;
    }

    public static boolean activateWithOmidApiVersion(String omidApiVersion, Context applicationContext)
    {
        return applicationContext != null && VERSION.equals(omidApiVersion);
    }
}
