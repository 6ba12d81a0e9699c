package com.mobvista.msdk;

/**
 * Description: SDK-wide switches.
 */
public class MobVistaConstans {
    /** Prints the stack traces that the SDK otherwise swallows. */
    public static boolean DEBUG = false;
}
