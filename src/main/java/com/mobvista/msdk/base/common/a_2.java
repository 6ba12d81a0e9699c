package com.mobvista.msdk.base.common;

/**
 * Description: request settings.
 */
public final class a_2 {
    /** The report endpoint; set by the SDK's configuration before reports are sent. */
    public static String f = "";
    /** The is_clever value of a clever data request. */
    public static final String r = "1";
}
