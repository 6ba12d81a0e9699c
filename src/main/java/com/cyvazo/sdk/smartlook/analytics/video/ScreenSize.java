/*
 * Takes a snapshot of the display's pixel width and height from the system resources when
 * getInstance is called. Each call builds a new, unchangeable pair, so a rotation or a display
 * change shows up only in a new instance.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import android.content.res.Resources;
import android.util.DisplayMetrics;

// The device screen in pixels; frames are fitted inside it.
public final class ScreenSize {

    private final int width;
    private final int height;

    private ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static ScreenSize getInstance() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
