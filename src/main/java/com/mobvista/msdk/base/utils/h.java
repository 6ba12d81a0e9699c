package com.mobvista.msdk.base.utils;

import android.util.Log;

/**
 * Description: SDK log; a null message is not logged.
 */
public final class h {
    public static void a(String tag, String msg) {
        if (msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (msg != null) {
            Log.e(tag, msg);
        }
    }
}
