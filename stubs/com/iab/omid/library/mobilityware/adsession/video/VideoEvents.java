// Stand-in for the OM SDK's video events: each is added to its session's events, in order. As
// in the OM SDK, they must be made before their session starts.
package com.iab.omid.library.mobilityware.adsession.video;

import com.iab.omid.library.mobilityware.adsession.AdSession;

public final class VideoEvents
{
    private final AdSession session;

    private VideoEvents(AdSession session)
    {
        this.session = session;
    }

    public static VideoEvents createVideoEvents(AdSession session)
    {
        if (session.started) {
            throw new IllegalStateException("VideoEvents must be created before the session starts");
        }
        return new VideoEvents(session);
    }

    private void add(String event)
    {
        session.events.add(event);
    }

    public void loaded(VastProperties properties)
    {
        add("loaded(" + properties + ")");
    }

    public void start(float duration, float videoPlayerVolume)
    {
        add("start(" + duration + ", " + videoPlayerVolume + ")");
    }

    public void firstQuartile()
    {
        add("firstQuartile");
    }

    public void midpoint()
    {
        add("midpoint");
    }

    public void thirdQuartile()
    {
        add("thirdQuartile");
    }

    public void complete()
    {
        add("complete");
    }

    public void pause()
    {
        add("pause");
    }

    public void resume()
    {
        add("resume");
    }

    public void skipped()
    {
        add("skipped");
    }
}
