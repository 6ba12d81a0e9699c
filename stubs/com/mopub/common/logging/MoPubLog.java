// Stand-in for MoPub's logger: messages go to the Android log under the tag "MoPub".
package com.mopub.common.logging;

import android.util.Log;

public final class MoPubLog
{
    public static final String TAG = "MoPub";

    public static void v(String message)
    {
        Log.v(TAG, message);
    }

    public static void d(String message)
    {
        Log.d(TAG, message);
    }
}
