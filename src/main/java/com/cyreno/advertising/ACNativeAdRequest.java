package com.cyreno.advertising;

import android.app.Activity;

/** A native ad request handed to the native Tier's source. */
public class ACNativeAdRequest {
    public Activity activity;
}
