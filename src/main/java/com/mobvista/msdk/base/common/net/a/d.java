/*
 * Adds the device fields that requests share to a param list: platform fixed at "1", the OS
 * release, the manufacturer and the model. A null list is left alone.
 */
package com.mobvista.msdk.base.common.net.a;

import android.os.Build;

import com.mobvista.msdk.base.common.net.l;

/**
 * Description: the params every request carries (platform, OS, device).
 */
public final class d {
    public static void c(l params) {
        if (params == null) {
            return;
        }
        params.a("platform", "1");
        params.a("os_version", Build.VERSION.RELEASE);
        params.a("brand", Build.MANUFACTURER);
        params.a("model", Build.MODEL);
    }
}
