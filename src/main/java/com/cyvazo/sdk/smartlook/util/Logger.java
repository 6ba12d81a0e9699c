/*
 * Writes each debug message to the Android log under one fixed tag.
 */
package com.cyvazo.sdk.smartlook.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "Smartlook";

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
