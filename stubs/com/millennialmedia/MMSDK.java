// Stand-in for the Millennial Media SDK (the SDK is not part of this project): keeps its settings and
// the placements its caller wants to answer with no fill.
package com.millennialmedia;

import android.app.Application;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMSDK
{
    public static final String VERSION = "6.8.3-400ff44";
    /** Placements whose loads fail; set by the caller. */
    public static final Set<String> noFill = new HashSet<String>();
    public static final Map<String, String> consentData = new HashMap<String, String>();
    public static boolean consentRequired;
    static boolean initialized;
    private static AppInfo appInfo;
    private static boolean locationEnabled = true;

    public static void initialize(Application application)
    {
        initialized = true;
    }

    public static void setAppInfo(AppInfo info)
    {
        appInfo = info;
    }

    public static void setLocationEnabled(boolean enabled)
    {
        locationEnabled = enabled;
    }

    public static void setConsentRequired(boolean required)
    {
        consentRequired = required;
    }

    public static void setConsentData(String key, String value)
    {
        consentData.put(key, value);
    }
}
