package com.cyreno.advertising;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/** What the controller knows of the device for ad targeting. */
public class MWAdParams {
    private final Context context;

    public MWAdParams(final Context c) {
        context = c;
    }

    /** The SIM's country, else the locale's; null when neither is known. */
    public String getCountry() {
        String country = null;
        try {
            country = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        } catch (Throwable e) { }
        if (country == null || country.length() == 0) country = Locale.getDefault().getCountry();
        return country == null || country.length() == 0 ? null : country;
    }
}
