/*
 * Reads the device's network state and an app's installer for use in request params. j sorts the
 * active, connected network into a numeric type, and a(Context, int) turns that type back into a
 * name by querying the network again. Each public method returns 0 or "" rather than throwing.
 */
package com.mobvista.msdk.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Description: device facts for requests and reports.
 */
public final class c {
    /** Network types: 0 none or unknown, 2 / 3 / 4 the mobile generation, 9 wifi. */
    private static final int NONE = 0, WIFI = 9;

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is present but not connected counts as none.
        return info != null && info.isConnected() ? info : null;
    }

    public static int j(Context context) {
        try {
            NetworkInfo info = activeNetwork(context);
            if (info == null) {
                return NONE;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return WIFI;
            }
            // Any mobile subtype not listed, unknown ones included, falls through to 3; for
            // example HSPA gives 3, LTE gives 4 and EDGE gives 2.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_NR:
                    return 4;
                default:
                    return 3;
            }
        } catch (Exception e) {
            // Only the exception's message is logged, and h.d skips a null message.
            h.d("c", e.getMessage());
            return NONE;
        }
    }

    /** The name of a network type given by j: "wifi", the mobile network's subtype name, or "". */
    public static String a(Context context, int networkType) {
        if (networkType == WIFI) {
            return "wifi";
        }
        try {
            // The name comes from the network active now, not the one j saw, so it can differ if
            // the connection changed in between. Type 0 skips the query and gives "".
            NetworkInfo info = networkType == NONE ? null : activeNetwork(context);
            return info == null ? "" : info.getSubtypeName();
        } catch (Exception e) {
            return "";
        }
    }

    /** The installer (store) of an installed package, or "" when unknown. */
    public static String a(String packageName, Context context) {
        try {
            // The installer is null for a package with no recorded installer, and an unknown
            // package throws; both cases end as "".
            String installer = context.getPackageManager().getInstallerPackageName(packageName);
            return installer == null ? "" : installer;
        } catch (Exception e) {
            return "";
        }
    }
}
