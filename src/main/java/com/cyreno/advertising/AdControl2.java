package com.cyreno.advertising;

/** Build settings of the ad library. */
public class AdControl2 {
    /** 1 for a release build, which shows no missing-dependency alerts. */
    public static int BuildType;
}
