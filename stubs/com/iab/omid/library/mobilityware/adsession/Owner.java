// Stand-in for the OM SDK's owner of a session's events (who sends them).
package com.iab.omid.library.mobilityware.adsession;

public enum Owner
{
    NATIVE
}
