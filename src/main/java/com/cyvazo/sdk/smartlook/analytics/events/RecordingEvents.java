/*
 * Logs each finished video at debug level with its session id and final and continue flags, and
 * keeps no state.
 */
package com.cyvazo.sdk.smartlook.analytics.events;

import com.cyvazo.sdk.smartlook.util.Logger;

public final class RecordingEvents {

    public static void onVideoFinished(boolean finalRecord, boolean continueRecording, String sessionId) {
        Logger.debug(" : onVideoFinished : session " + sessionId + " : final " + finalRecord
                + " : continueRecording " + continueRecording);
    }
}
