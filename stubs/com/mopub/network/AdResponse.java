// Stand-in for MoPub's ad server response (the SDK is not part of this project): the headers of the
// last ad loaded for each ad unit, with any headers the caller adds for that unit.
package com.mopub.network;

import java.util.HashMap;
import java.util.Map;

public class AdResponse
{
    /** Headers the caller wants the server to send for an ad unit, e.g. "X-Price". */
    public static final Map<String, Map<String, String>> extraHeaders = new HashMap<String, Map<String, String>>();
    private static final Map<String, AdResponse> last = new HashMap<String, AdResponse>();
    private final Map<String, String> headers = new HashMap<String, String>();

    /** Called by the stand-in's loaders when an ad for the unit arrives. */
    public static synchronized void deliver(String adUnitId, String adType, String fullAdType)
    {
        AdResponse response = new AdResponse();
        response.headers.put("X-Adtype", adType);
        response.headers.put("X-Fulladtype", fullAdType);
        response.headers.put("X-Networktype", "mopub");
        Map<String, String> extra = extraHeaders.get(adUnitId);
        if (extra != null) response.headers.putAll(extra);
        last.put(adUnitId, response);
    }

    public static synchronized AdResponse last(String adUnitId)
    {
        return last.get(adUnitId);
    }

    public String getStringHeader(String name)
    {
        return headers.get(name);
    }
}
