// Stand-in for the OM SDK's ad events: an impression is added to its session's events.
package com.iab.omid.library.mobilityware.adsession;

public final class AdEvents
{
    private final AdSession session;

    private AdEvents(AdSession session)
    {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session)
    {
        return new AdEvents(session);
    }

    public void impressionOccurred()
    {
        session.events.add("impressionOccurred");
    }
}
