package com.cyvazo.sdk.smartlook.analytics.video;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoState {

    // Set while the recorded window is not shown (its activity is stopped); frames are then recorded black.
    public static final AtomicBoolean screenHidden = new AtomicBoolean(false);
}
