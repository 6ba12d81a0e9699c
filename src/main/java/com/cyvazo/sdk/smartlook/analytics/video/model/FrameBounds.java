package com.cyvazo.sdk.smartlook.analytics.video.model;

// A view's place in the recorded frame: left x, top y, width w and height h, in pixels of the root view.
public final class FrameBounds {

    private final int x;
    private final int y;
    private final int w;
    private final int h;

    public FrameBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FrameBounds)) {
            return false;
        }
        FrameBounds b = (FrameBounds) o;
        return x == b.x && y == b.y && w == b.w && h == b.h;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + w) * 31 + h;
    }
}
