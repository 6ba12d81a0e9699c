/*
 * Records the app screen as a series of masked, scaled JPEG frames and groups them into chunks for
 * upload. startNewRecording resets state and schedules a fixed-rate capture task on
 * captureExecutor. Each run of that task grabs a bitmap, paints black boxes over sensitive views,
 * scales the image, writes it to disk and appends a Frame with its timing. When a chunk has run
 * past the chunk interval, the task asks ioExecutor to start a new recording, which finishes the
 * old one: capture stops, the frame list is written out and the chunk is passed to the frame
 * tracker. All state is static and is shared by the capture thread, the IO thread and the callers.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.events.RecordingEvents;
import com.cyvazo.sdk.smartlook.analytics.video.model.FrameBounds;
import com.cyvazo.sdk.smartlook.analytics.video.tracking.FrameTracker;
import com.cyvazo.sdk.smartlook.upload.video.VideoUploader;
import com.cyvazo.sdk.smartlook.util.Config;
import com.cyvazo.sdk.smartlook.util.FileUtils;
import com.cyvazo.sdk.smartlook.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class VideoRecorder {

    /**
     * Runs the periodic frame task. stopRecording shuts it down, and startFrameCapture replaces it
     * with a new pool if it is found shut down.
     */
    private static ScheduledThreadPoolExecutor captureExecutor = new ScheduledThreadPoolExecutor(2);
    /**
     * Runs the queued startNewRecording calls, including the chunk restarts the capture task asks
     * for, so they run off the capture thread.
     */
    private static ScheduledThreadPoolExecutor ioExecutor = new ScheduledThreadPoolExecutor(2);
    private static String currentScreen = null;
    // keeps track of the time when batch of the first frame comes
    public static AtomicLong batchStartTime = new AtomicLong(0);
    /**
     * Number used in the next frame's file name. It is reset to 0 for each recording and only goes
     * up after a frame is written, so a failed or skipped frame reuses the same name.
     */
    private static int frameIndex = 0;

    private static AtomicBoolean recording = new AtomicBoolean(false);
    private static FrameTracker frameTracker = new FrameTracker();

    /**
     * Set once from the first scaled frame and copied into Config. Later frames don't change it.
     */
    public static int videoHeight;
    public static int videoWidth;

    private static ScreenSize screenSize;

    private static ArrayList<Frame> frames = new ArrayList<>();

    /**
     * Handles of the scheduled capture tasks, kept so that restarting or stopping can cancel them.
     */
    private static ArrayList<Future> futures = new ArrayList<>();

    /**
     * Made on first use and reused for every frame taken while the screen is hidden.
     */
    private static Bitmap blankBitmap = null;

    public static void startNewRecordingAsync(final String screenName, final boolean continueRecording) {
        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                startNewRecording(screenName, continueRecording);
            }
        });
    }

    public static void startNewRecording(final String screenName, boolean continueRecording) {

        if (screenSize == null) { // initialize only once
            screenSize = ScreenSize.getInstance();
        }

        Logger.debug(" : startNewRecording : currentRecordedScreen : " + currentScreen);
        Logger.debug(" : startNewRecording : screenName : " + screenName);

        boolean batchCurrentlySending;

        if (batchStartTime.get() == 0) {
            batchCurrentlySending = false;
            batchStartTime.set(System.currentTimeMillis());
        } else {
            // With the default 15000 ms chunk interval, a chunk restart always arrives more than
            // 5000 ms after the batch start, so it reaches the else branch. Extra restarts that
            // the task queues before the first one resets the clock fall inside 5 s and only
            // update the screen name.
            batchCurrentlySending = (System.currentTimeMillis() - batchStartTime.get()) < 5000;
        }

        // within 5 s of the batch start only the screen name is switched, unless stopRecording
        // has ended the capture
        if (batchCurrentlySending && !captureExecutor.isShutdown()) {
            for (Future future : futures) {
                if (!future.isDone() && !future.isCancelled()) {
                    break;
                }
            }
            currentScreen = screenName;
            recording.set(true);
            return;
        } else {
            // The running capture task is cancelled, and clearing the flag lets startFrameCapture
            // below schedule a fresh one. If it stayed set, that method would return at once.
            for (Future future : futures) {
                future.cancel(true);
            }
            futures = new ArrayList<>();
            recording.set(false);
            frameIndex = 0;
            batchStartTime.set(System.currentTimeMillis());
        }

        // continueRecording is true for chunk restarts, so an ongoing screen is still closed off
        // into its own chunk.
        if ((currentScreen != null && !currentScreen.equals(screenName))
                || (continueRecording && currentScreen != null)) {
            // previous recording belongs to a different screen now, finish it
            finishRecording(false, SessionManager.getSessionId(), false);
        }

        if (currentScreen != null && (!currentScreen.equals(screenName) || continueRecording)) {
            // previous data is discarded, start from beginning
            frameIndex = 0;
            frames = new ArrayList<>();
        }

        currentScreen = screenName;

        startFrameCapture();
    }

    private static void startFrameCapture() {

        // Prevents a second fixed-rate task from being scheduled while one is active, and stops
        // capture entirely when the session does not allow recording.
        if (recording.get() || !SessionManager.isRecordingAllowed()) {
            return;
        }

        recording.set(true);

        if (captureExecutor.isShutdown()) {
            captureExecutor = new ScheduledThreadPoolExecutor(2);
        }

        frameIndex = 0;
        frames = new ArrayList<>();

        Runnable captureVideoSequenceIfPossible = new Runnable() {
            @Override
            public void run() {
                // Checked on each tick because stopRecording and startNewRecording can clear the
                // flag between runs.
                if (recording.get()) {
                    Bitmap bitmap;

                    try {
                        // Returning here skips this tick without advancing frameIndex or adding a
                        // Frame.
                        if (CaptureGuard.shouldSkipFrame()) {
                            return;
                        }

                        String path = FileUtils.getPath("/video_images/" + SessionManager.getRecordingIndex() + "/",
                                SessionManager.getSessionId()) + frameIndex + ".jpg";
                        Logger.debug(" : recording : captureVideoSequenceIfPossible path : " + path);

                        // A hidden screen still produces a frame, using the same-size black
                        // bitmap, so the frame timing stays continuous.
                        if (!VideoState.screenHidden.get()) {

                            View decorView = SessionManager.getRootView();

                            decorView.setDrawingCacheEnabled(true);

                            ArrayList<FrameBounds> uiFrameBoundsList = collectMaskedViews(decorView);

                            // The mask rectangles are drawn straight into the captured bitmap, so
                            // it must be mutable. An immutable bitmap makes Canvas throw, and the
                            // catch below handles that like any other capture error.
                            Bitmap root = drawMasks(CaptureGuard.captureBitmap(SessionManager.getCaptureSource()),
                                    uiFrameBoundsList);

                            bitmap = scaleFrame(root, screenSize.getWidth(), screenSize.getHeight());

                            decorView.setDrawingCacheEnabled(false);
                        } else {
                            bitmap = getBlankBitmap();
                        }

                        File imageFile = new File(path);
                        FileOutputStream fout = new FileOutputStream(imageFile);
                        try {
                            // Quality 30 out of 100 keeps the files small. The stream is closed in
                            // finally even if compression or flushing throws.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fout);

                            fout.flush();
                        } finally {
                            fout.close();
                        }

                        if (frameIndex == 0) {
                            SessionManager.onFirstFrameSaved();
                        }

                        long currentTimeMillis = System.currentTimeMillis();
                        if (frames.size() == 0) {
                            // The first frame's duration is measured from the batch start, and
                            // each later one from the previous frame. For example, with the batch
                            // starting at 1000 and frames at 1300 and 1633, the durations are 300
                            // and 333.
                            frames.add(new Frame(frameIndex + ".jpg", currentTimeMillis - batchStartTime.get(), currentTimeMillis));
                        } else {
                            Frame lastFrame = frames.get(frames.size() - 1);
                            Frame currentFrame = new Frame(frameIndex + ".jpg", currentTimeMillis - lastFrame.timestampMs, currentTimeMillis);
                            frames.add(currentFrame);
                        }

                        injectSessionUrl();

                        frameIndex++;

                        long chunkInterval = Config.getChunkDuration();
                        // Any configured value below 5 falls back to 15000. The result is compared
                        // with elapsed milliseconds.
                        if (chunkInterval < 5) {
                            chunkInterval = 15000;
                        }

                        if (System.currentTimeMillis() - batchStartTime.get() > chunkInterval) {
                            // Ends this chunk and starts the next one on the same screen. The call
                            // is asynchronous because the restart cancels this very task.
                            startNewRecordingAsync(currentScreen, true);
                        }
                    } catch (Exception e) {
                        CaptureGuard.onCaptureError();
                    }
                }
            }
        };

        // The period uses integer division: 3 fps gives 333 ms. An fps of 0 throws
        // ArithmeticException, and above 1000 the period becomes 0, which scheduleAtFixedRate
        // rejects.
        futures.add(captureExecutor.scheduleAtFixedRate(captureVideoSequenceIfPossible, 0, (1000 / Config.getFps()), TimeUnit.MILLISECONDS));
    }

    private static void injectSessionUrl() {
        // Runs on every captured frame. It calls Crashlytics through reflection, so the class is
        // only needed at runtime, and any failure is ignored.
        if (Config.isCrashlyticsEnabled() && Config.getSessionUrl() != null) {
            try {
                Class.forName("com.crashlytics.android.Crashlytics").getMethod("setString", String.class, String.class)
                        .invoke(null, "Smartlook session URL: ", Config.getSessionUrl());
            } catch (Exception e) {
                // Crashlytics is not available
            }
        }
    }

    private static ArrayList<FrameBounds> collectMaskedViews(View rootView) {
        ArrayList<FrameBounds> uiFrameBoundsList = new ArrayList<>();

        // Views that have been garbage-collected, and views whose bounds come back null, are
        // skipped. The root is cast to ViewGroup, which throws if it is not one.
        for (WeakReference<View> weakReference : SessionManager.getSensitiveViews()) {
            View maskedView = weakReference.get();
            if (maskedView != null) {
                FrameBounds bound = ViewCollector.getBounds((ViewGroup) rootView, maskedView);
                if (bound != null) {
                    uiFrameBoundsList.add(bound);
                }
            }
        }

        if (!Config.isAutoMaskingDisabled()) {
            ViewCollector.addAutoMaskedViews((ViewGroup) rootView, uiFrameBoundsList);
        }

        return uiFrameBoundsList;
    }

    private static Bitmap drawMasks(Bitmap inputBitmap,
                                    ArrayList<FrameBounds> uiFrameBoundsList) {
        Canvas canvas = new Canvas(inputBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        for (FrameBounds uiFrameBounds : uiFrameBoundsList) {
            // Bounds are given as x, y, width and height, and are turned into the left, top, right
            // and bottom edges that drawRect expects.
            canvas.drawRect(uiFrameBounds.getX(), uiFrameBounds.getY(), uiFrameBounds.getX() + uiFrameBounds.getW(), uiFrameBounds.getY() + uiFrameBounds.getH(), paint);
        }
        return inputBitmap;
    }

    private static Bitmap scaleFrame(Bitmap inputBitmap, int screenWidth, int screenHeight) {
        int rotationAngle = SessionManager.getRotation();

        Matrix matrix;
        // Only quarter turns swap width and height. For any other reported angle the frame is left
        // unrotated.
        if (rotationAngle == 90 || rotationAngle == 270) {

            matrix = new Matrix();
            matrix.postRotate(rotationAngle);

            // rotate the frame by the current display rotation
            inputBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(),
                    matrix, true);

        }

        float imageRatio = (float) inputBitmap.getWidth() / inputBitmap.getHeight();
        float phoneRatio = (float) screenWidth / screenHeight;

        int imageWidth;
        int imageHeight;
        // Fits the image inside the screen while keeping its aspect ratio. A relatively wider
        // screen is limited by height, otherwise by width.
        if (phoneRatio > imageRatio) {
            imageWidth = (int) (screenHeight * imageRatio);
            imageHeight = screenHeight;
        } else {
            imageWidth = screenWidth;
            imageHeight = (int) (screenWidth / imageRatio);
        }

        // Odd sizes are rounded up to even before being cut down to a multiple of 16. For example,
        // 1087 becomes 1088, which is already a multiple of 16; rounding 1087 straight down would
        // give 1072.
        if (imageWidth % 2 == 1) {
            imageWidth += 1;
        }
        if (imageHeight % 2 == 1) {
            imageHeight += 1;
        }

        imageWidth = imageWidth - (imageWidth % 16);
        imageHeight = imageHeight - (imageHeight % 16);

        if (videoHeight == 0) {
            videoHeight = imageHeight;
            videoWidth = imageWidth;
            Config.setVideoHeight(videoHeight);
            Config.setVideoWidth(videoWidth);
        }

        return Bitmap.createScaledBitmap(inputBitmap, imageWidth, imageHeight, true);
    }


    public static void stopRecording() {

        // stop recording (break loop)
        if (!captureExecutor.isShutdown()) {
            // shutdownNow interrupts a running capture, and the cancels stop any future runs.
            // Because the executor is then shut down, the next startFrameCapture creates a new
            // one.
            captureExecutor.shutdownNow();
            for (Future future : futures) {
                future.cancel(true);
            }
            futures = new ArrayList<>();
        }

        recording.set(false);
        frameIndex = 0;
        // Setting the batch start to now starts the next batch's clock; a startNewRecording
        // within the next 5 s still begins a new capture, since the executor is shut down.
        batchStartTime.set(System.currentTimeMillis());
    }

    public static void deleteFrameDirectory(String sessionId) {
        FileUtils.delete(FileUtils.getPath("/video_images/", sessionId));
    }

    public static void deleteIndexedFrames(String sessionId, int index) {
        FileUtils.delete(FileUtils.getPath("/video_images/" + index + "/", sessionId));
    }

    public static void trackFrameChange(@NonNull String sessionId, boolean finalized, int indexChunk) {
        frameTracker.track(sessionId, finalized, indexChunk);
    }

    public static void finishRecording(boolean continueRecording, String sessionId, boolean finalRecord) {
        // Capture is halted before the frame list is written, so no frame is added while the
        // config is being built.
        stopRecording();
        if (SessionManager.getSession(sessionId).isValid()) {

            // Only non-final chunks raise the video-finished event.
            if (!finalRecord) {
                RecordingEvents.onVideoFinished(finalRecord, continueRecording, sessionId);
            }

            SessionManager.getSession(sessionId).closeVideo(finalRecord);

            // This runs after closeVideo, so getVideoCount minus one inside writeFrameConfig
            // refers to the video just closed.
            writeFrameConfig(sessionId);

            if (!continueRecording) {
                // Chunk restarts from startNewRecording pass false here, so every chunk they
                // finish gets tracked.
                frameTracker.track(sessionId, false, SessionManager.getSession(sessionId).getVideoCount() - 1);
            }

        } else {
            // Frames of an invalid session are not kept; its whole frame folder is removed.
            deleteFrameDirectory(sessionId);
        }
    }

    public static void finalizeChunk(@NonNull String sessionId, boolean finalized, int indexChunk) {
        // An unfinalized chunk has its frames deleted and the session is uploaded without that
        // video. A finalized chunk is uploaded if its video is ready. Otherwise, if it is the last
        // video, all frames are deleted and the session is uploaded. In any other case nothing
        // happens.
        if (!finalized) {
            deleteIndexedFrames(sessionId, indexChunk);
            VideoUploader.uploadSession(sessionId);
        } else {
            if (SessionManager.getSession(sessionId).isVideoReady(indexChunk)) {
                uploadChunk(sessionId, indexChunk);
            } else if (SessionManager.getSession(sessionId).isLastVideo(indexChunk)) {
                deleteFrameDirectory(sessionId);
                VideoUploader.uploadSession(sessionId);
            }
        }
    }

    private static void uploadChunk(@NonNull String sessionId, int chunkIndex) {
        VideoUploader.uploadVideo(sessionId, false, String.valueOf(chunkIndex));
    }

    private static void writeFrameConfig(@NonNull String sessionId) {
        // The list is copied and then replaced, so frames captured after this point start a new
        // list instead of changing the one being written.
        ArrayList<Frame> tempFrames = new ArrayList<>(frames);
        frames = new ArrayList<>();

        String config = "";

        for (Frame f : tempFrames) {
            // Milliseconds are written as seconds; 333 becomes 0.333. Each file line is followed
            // by the time since the frame before it.
            String duration = String.valueOf(f.durationMs / 1000F);
            config += "\nfile '" + f.fileName + "'\n" + "duration " + duration + " \n";
        }
        // Write the config to file
        String configFilePath = FileUtils.getPath("/video_images/" + (SessionManager.getSession(sessionId).getVideoCount() - 1) + "/", sessionId);
        FileUtils.write(config, configFilePath + "config.txt");
        // Gson leaves out transient fields, so each JSON entry holds only fileName and durationMs.
        // An empty list gives an empty config.txt and the JSON [].
        FileUtils.write((new Gson()).toJson(tempFrames), configFilePath + "config_raw.txt");
    }

    private static Bitmap getBlankBitmap() {
        if (blankBitmap == null) {
            blankBitmap = Bitmap.createBitmap(
                    screenSize.getWidth(), screenSize.getHeight(), Bitmap.Config.ARGB_8888);
            blankBitmap.eraseColor(Color.BLACK);
        }
        return blankBitmap;
    }

    public static final class Frame {
        public String fileName;
        /**
         * The time since the previous frame, or since the batch start for a chunk's first frame,
         * in milliseconds.
         */
        public long durationMs;
        // time the frame was created; transient, so it's not exported
        public transient long timestampMs;

        public Frame(String fileName, long durationMs, long timestampMs) {
            this.fileName = fileName;
            this.durationMs = durationMs;
            this.timestampMs = timestampMs;
        }
    }
}
