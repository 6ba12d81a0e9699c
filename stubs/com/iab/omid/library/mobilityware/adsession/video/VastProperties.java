// Stand-in for the OM SDK's VAST properties of a skippable video; kept as given.
package com.iab.omid.library.mobilityware.adsession.video;

public final class VastProperties
{
    public final float skipOffset;
    public final boolean isAutoPlay;
    public final Position position;

    private VastProperties(float skipOffset, boolean isAutoPlay, Position position)
    {
        this.skipOffset = skipOffset;
        this.isAutoPlay = isAutoPlay;
        this.position = position;
    }

    /**
     * A null position is kept here, whereas the OM SDK throws IllegalArgumentException.
     */
    public static VastProperties createVastPropertiesForSkippableVideo(float skipOffset, boolean isAutoPlay,
                                                                       Position position)
    {
        return new VastProperties(skipOffset, isAutoPlay, position);
    }

    @Override
    public String toString()
    {
        return "skip " + skipOffset + ", autoplay " + isAutoPlay + ", " + position;
    }
}
