// Stand-in for Mobvista's (Mintegral's) public SDK object (the SDK is not part of this project): keeps
// its app configuration, the user's private-info permissions, and the units to answer with no fill.
package com.mobvista.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MobVistaSDK
{
    /** Units whose loads fail; set by the caller. */
    public static final Set<String> noFill = new HashSet<String>();
    public final Map<String, Integer> privateInfo = new HashMap<String, Integer>();
    private Map<String, String> configuration;

    public Map<String, String> getMVConfigurationMap(String appId, String appKey)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> map, Context context)
    {
        configuration = map;
    }

    public boolean isInitialized()
    {
        return configuration != null;
    }

    public void setUserPrivateInfoType(Context context, String type, int status)
    {
        privateInfo.put(type, status);
    }
}
