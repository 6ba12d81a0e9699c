// Stand-in for the Leanplum SDK (no Leanplum server here): keeps the defined actions and tracked
// purchases; fireAction plays the server's side and runs a defined action with values.
package com.leanplum;

import com.leanplum.callbacks.ActionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leanplum
{
    public static LeanplumDeviceIdMode deviceIdMode;
    public static final List<String> purchases = new ArrayList<String>();
    private static final Map<String, ActionArgs> actionArgs = new HashMap<String, ActionArgs>();
    private static final Map<String, ActionCallback> actionCallbacks = new HashMap<String, ActionCallback>();

    public static void setDeviceIdMode(LeanplumDeviceIdMode mode)
    {
        deviceIdMode = mode;
    }

    public static void defineAction(String name, int kind, ActionArgs args, ActionCallback callback)
    {
        actionArgs.put(name, args);
        actionCallbacks.put(name, callback);
    }

    public static void trackGooglePlayPurchase(String item, long priceMicros, String currencyCode,
                                               String purchaseData, String dataSignature)
    {
        purchases.add(item + " " + priceMicros + " " + currencyCode);
    }

    /** The server's side: fires a defined action with these values; false when none is defined. */
    public static boolean fireAction(String name, Map<String, Object> values)
    {
        ActionCallback callback = actionCallbacks.get(name);
        return callback != null && callback.onResponse(new ActionContext(name, actionArgs.get(name), values));
    }
}
