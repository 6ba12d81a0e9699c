/*
 * Packs a recorded chunk's files into an in-memory zip and posts it, then posts the session
 * summary once the session's last video has gone through. uploadVideo and uploadSession both go
 * through post, which reads the upload URL from Config at each call and reports success only for a
 * 2xx status. A failed or skipped send leaves the chunk's frames on disk. The session summary
 * follows only a successful chunk upload whose index the session reports as its last video.
 */
package com.cyvazo.sdk.smartlook.upload.video;

import com.google.gson.JsonObject;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.video.VideoRecorder;
import com.cyvazo.sdk.smartlook.util.Config;
import com.cyvazo.sdk.smartlook.util.FileUtils;
import com.cyvazo.sdk.smartlook.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Sends recordings over HTTP to the upload URL (Config); nothing is sent while it is not set.
public final class VideoUploader {

    // Sends a chunk's files (frames, config.txt, config_raw.txt) as one zip to <upload URL>/video/<session>/<chunk>.
    // Once sent, the frames are deleted unless keepFrames is set, and after the session's last video the session
    // is sent too.
    public static void uploadVideo(String sessionId, boolean keepFrames, String chunkIndex) {
        // getPath creates the chunk folder if it is missing. Each file in it becomes one zip entry
        // named by its bare file name, so the zip is flat.
        File[] files = new File(FileUtils.getPath("/video_images/" + chunkIndex + "/", sessionId)).listFiles();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream through try-with-resources writes the zip's central
        // directory before toByteArray is read below. Reading the bytes inside the block would
        // give an incomplete archive.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
            }
        } catch (IOException e) {
            // A file that can't be read aborts the whole chunk: nothing is posted and no frames
            // are deleted.
            Logger.debug(" : uploadVideo : reading chunk failed : " + e);
            return;
        }
        if (post("/video/" + sessionId + "/" + chunkIndex, "application/zip", zip.toByteArray())) {
            // chunkIndex must be a decimal integer here; for example "3" gives index 3 for both
            // the frame deletion and the last-video check.
            int index = Integer.parseInt(chunkIndex);
            if (!keepFrames) {
                VideoRecorder.deleteIndexedFrames(sessionId, index);
            }
            if (SessionManager.getSession(sessionId).isLastVideo(index)) {
                uploadSession(sessionId);
            }
        }
    }

    // Sends the session's id, video count and video size as JSON to <upload URL>/session/<session>.
    public static void uploadSession(String sessionId) {
        JsonObject session = new JsonObject();
        session.addProperty("sessionId", sessionId);
        session.addProperty("videoCount", SessionManager.getSession(sessionId).getVideoCount());
        session.addProperty("videoWidth", Config.getVideoWidth());
        session.addProperty("videoHeight", Config.getVideoHeight());
        // The result of post is not used here, so a failed session upload shows only in post's log
        // line.
        post("/session/" + sessionId, "application/json", session.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns true only for a 2xx status: 204 gives 204 / 100 == 2 and true, while 302 or 500 give
     * false. Any IOException, from opening the connection to reading the status, is logged and
     * gives false.
     */
    private static boolean post(String path, String contentType, byte[] body) {
        if (Config.getUploadUrl() == null) {
            Logger.debug(" : upload skipped, no upload URL : " + path);
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Config.getUploadUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code / 100 == 2;
        } catch (IOException e) {
            Logger.debug(" : upload failed : " + path + " : " + e);
            return false;
        }
    }
}
