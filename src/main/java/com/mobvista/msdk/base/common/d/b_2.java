/*
 * Builds the form params of a report: the data, the unit id and the app package, then the common
 * platform and device params added by d.c.
 */
package com.mobvista.msdk.base.common.d;

import android.content.Context;

import com.mobvista.msdk.base.common.net.l;

/**
 * Description: the params of a report.
 */
public final class b_2 {
    public static l a(String data, Context context, String unitId) {
        l params = new l();
        params.a("data", data);
        params.a("unit_id", unitId);
        params.a("package_name", context.getPackageName());
        com.mobvista.msdk.base.common.net.a.d.c(params);
        return params;
    }
}
