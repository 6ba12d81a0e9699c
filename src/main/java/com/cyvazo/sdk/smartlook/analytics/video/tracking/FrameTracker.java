package com.cyvazo.sdk.smartlook.analytics.video.tracking;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.video.VideoRecorder;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FrameTracker {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Hands a closed chunk on to VideoRecorder.finalizeChunk off the caller's thread. A chunk not finalized yet is
    // finalized here once its frame lists (config.txt, config_raw.txt) are written.
    public void track(final String sessionId, final boolean finalized, final int indexChunk) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File chunk = new File(SessionManager.getFolder(sessionId), "video_images/" + indexChunk);
                boolean written = new File(chunk, "config.txt").isFile() && new File(chunk, "config_raw.txt").isFile();
                VideoRecorder.finalizeChunk(sessionId, finalized || written, indexChunk);
            }
        });
    }
}
