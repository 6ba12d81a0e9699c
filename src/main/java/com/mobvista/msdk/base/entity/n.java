package com.mobvista.msdk.base.entity;

import com.mobvista.msdk.base.common.net.l;

import java.util.List;

/**
 * Description: a video event to report, and its report text: one URL-encoded line per event.
 */
public class n {
    private final String key;
    private final int networkType;
    private final int videoLength;
    private final String url;
    private final int type;
    private final int bty;
    private final String networkStr;

    public n(String key, int networkType, int videoLength, String url, int type, int bty, String networkStr) {
        this.key = key;
        this.networkType = networkType;
        this.videoLength = videoLength;
        this.url = url;
        this.type = type;
        this.bty = bty;
        this.networkStr = networkStr;
    }

    /** The event's line; a track line leaves out the video's length and bty. */
    private String line(boolean track) {
        l fields = new l();
        fields.a("key", key);
        fields.a("network_type", String.valueOf(networkType));
        fields.a("network_str", networkStr);
        if (!track) {
            fields.a("video_length", String.valueOf(videoLength));
        }
        fields.a("url", url);
        fields.a("type", String.valueOf(type));
        if (!track) {
            fields.a("bty", String.valueOf(bty));
        }
        return fields.b() + "\n";
    }

    private static String lines(List<n> events, boolean track) {
        if (events == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (n event : events) {
            out.append(event.line(track));
        }
        return out.toString();
    }

    /** The report text of one event. */
    public static String a(n event) {
        return event == null ? null : event.line(false);
    }

    /** The report text of statistic events. */
    public static String a(List<n> events) {
        return lines(events, false);
    }

    /** The report text of track events. */
    public static String b(List<n> events) {
        return lines(events, true);
    }
}
