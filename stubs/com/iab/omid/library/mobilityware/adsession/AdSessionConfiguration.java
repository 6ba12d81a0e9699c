// Stand-in for the OM SDK's session configuration: who owns impressions and video events; kept
// as given.
package com.iab.omid.library.mobilityware.adsession;

public final class AdSessionConfiguration
{
    public final Owner impressionOwner;
    public final Owner videoEventsOwner;
    public final boolean isolateVerificationScripts;

    private AdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolate)
    {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
        this.isolateVerificationScripts = isolate;
    }

    /**
     * A null impression owner is kept here, whereas the OM SDK throws IllegalArgumentException for
     * it.
     */
    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner,
                                                                      Owner videoEventsOwner,
                                                                      boolean isolateVerificationScripts)
    {
        return new AdSessionConfiguration(impressionOwner, videoEventsOwner, isolateVerificationScripts);
    }
}
