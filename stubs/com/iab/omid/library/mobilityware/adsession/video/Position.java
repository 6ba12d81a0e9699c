// Stand-in for the OM SDK's video ad position.
package com.iab.omid.library.mobilityware.adsession.video;

public enum Position
{
    STANDALONE
}
