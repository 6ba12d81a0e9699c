// Stand-in for the Leanplum SDK's device id modes.
package com.leanplum;

public enum LeanplumDeviceIdMode
{
    MD5_MAC_ADDRESS, ANDROID_ID, ADVERTISING_ID
}
