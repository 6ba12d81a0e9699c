package com.cyvazo.sdk.smartlook.analytics.video.tracking;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.video.VideoRecorder;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FrameTracker {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Hands a closed chunk on to VideoRecorder.finalizeChunk off the caller's thread. A chunk not finalized yet is
    // finalized here when its frame list (config_raw.txt) is written and every frame it lists is on disk.
    public void track(final String sessionId, final boolean finalized, final int indexChunk) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                VideoRecorder.finalizeChunk(sessionId, finalized || isComplete(sessionId, indexChunk), indexChunk);
            }
        });
    }

    private static boolean isComplete(String sessionId, int indexChunk) {
        File folder = new File(SessionManager.getFolder(sessionId), "video_images/" + indexChunk);
        try (Reader reader = new FileReader(new File(folder, "config_raw.txt"))) {
            for (VideoRecorder.Frame frame : new Gson().fromJson(reader, VideoRecorder.Frame[].class)) {
                if (!new File(folder, frame.fileName).isFile()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
