package com.cyvazo.sdk.smartlook.util;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class FileUtils {

    // The folder subPath (e.g. "/video_images/0/") of a session's folder, created if missing, with a trailing "/".
    public static String getPath(String subPath, String sessionId) {
        File dir = new File(SessionManager.getFolder(sessionId), subPath);
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    // Deletes a file or a folder with everything in it.
    public static void delete(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void write(String content, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.debug(" : write failed : " + path + " : " + e);
        }
    }
}
