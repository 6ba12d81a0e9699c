package com.mobvista.msdk.base.controller;

import android.content.Context;

/**
 * Description: holds what the SDK's init hands in, for the internal classes that need it later.
 */
public class a {
    private static final a instance = new a();
    private Context context;

    public static a d() {
        return instance;
    }

    /** The SDK's init hands its Context in here; the application Context is kept. */
    public final void a(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public final Context i() {
        return context;
    }
}
