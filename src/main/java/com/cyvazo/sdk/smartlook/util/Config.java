/*
 * Holds recording and upload settings in static fields shared by the whole process. chunkDuration,
 * fps and the two flags have only getters, so they keep their initial values; the video size and
 * upload URL are set by callers.
 */
package com.cyvazo.sdk.smartlook.util;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;

// Recording settings. The upload URL has no default: nothing is uploaded until the caller sets it.
public final class Config {

    private static long chunkDuration = 15000;
    private static int fps = 4;
    private static boolean crashlyticsEnabled = true;
    private static boolean autoMaskingDisabled = false;
    /**
     * Zero until its setter is called; uploadSession sends whatever value is held at that moment.
     */
    private static int videoWidth;
    private static int videoHeight;
    private static String uploadUrl;

    public static long getChunkDuration() {
        return chunkDuration;
    }

    public static int getFps() {
        return fps;
    }

    public static boolean isCrashlyticsEnabled() {
        return crashlyticsEnabled;
    }

    public static boolean isAutoMaskingDisabled() {
        return autoMaskingDisabled;
    }

    public static int getVideoWidth() {
        return videoWidth;
    }

    public static void setVideoWidth(int width) {
        videoWidth = width;
    }

    public static int getVideoHeight() {
        return videoHeight;
    }

    public static void setVideoHeight(int height) {
        videoHeight = height;
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }

    public static void setUploadUrl(String url) {
        uploadUrl = url;
    }

    // The open session's address on the upload server.
    public static String getSessionUrl() {
        // Null when either the upload URL or the current session id is missing. Otherwise a URL
        // "u" and session "s" give "u/session/s", the same address uploadSession posts to.
        return uploadUrl == null || SessionManager.getSessionId() == null ? null
                : uploadUrl + "/session/" + SessionManager.getSessionId();
    }
}
