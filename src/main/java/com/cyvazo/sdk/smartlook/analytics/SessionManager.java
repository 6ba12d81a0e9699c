package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.cyvazo.sdk.smartlook.analytics.video.VideoState;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// The open recording session: its id and folder, the recorded window and the views masked in it.
public final class SessionManager {

    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static final List<WeakReference<View>> sensitiveViews = new CopyOnWriteArrayList<>();
    private static volatile WeakReference<Activity> recordedActivity = new WeakReference<>(null);
    private static volatile Session current;
    private static volatile File sessionsFolder;

    // Marks the screen hidden while the recorded activity is stopped.
    private static final Application.ActivityLifecycleCallbacks visibility = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            setHidden(activity, false);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            setHidden(activity, true);
        }

        private void setHidden(Activity activity, boolean hidden) {
            if (activity == recordedActivity.get()) {
                VideoState.screenHidden.set(hidden);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    // Opens a session that records the activity's window with the given views masked; returns its id.
    public static String openSession(Activity activity, View... sensitive) {
        sessionsFolder = new File(activity.getFilesDir(), "smartlook");
        recordedActivity = new WeakReference<>(activity);
        sensitiveViews.clear();
        for (View view : sensitive) {
            sensitiveViews.add(new WeakReference<>(view));
        }
        activity.getApplication().unregisterActivityLifecycleCallbacks(visibility);
        activity.getApplication().registerActivityLifecycleCallbacks(visibility);
        current = new Session(UUID.randomUUID().toString(), true);
        sessions.put(current.id, current);
        return current.id;
    }

    public static String getSessionId() {
        return current == null ? null : current.id;
    }

    public static File getFolder(String sessionId) {
        return new File(sessionsFolder, sessionId);
    }

    // An unknown id gets a session that is not valid.
    public static Session getSession(String sessionId) {
        Session session = sessions.get(sessionId);
        return session != null ? session : new Session(sessionId, false);
    }

    public static boolean isRecordingAllowed() {
        return current != null && current.isValid() && recordedActivity.get() != null;
    }

    // The index of the video being recorded in the open session.
    public static int getRecordingIndex() {
        return current.getVideoCount();
    }

    public static void onFirstFrameSaved() {
        current.onFirstFrameSaved();
    }

    public static View getRootView() {
        Activity activity = recordedActivity.get();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    // The root view is drawn into each frame, so that the masks' bounds inside it match the frame.
    public static View getCaptureSource() {
        return getRootView();
    }

    // The display rotation in degrees.
    public static int getRotation() {
        Activity activity = recordedActivity.get();
        return activity == null ? 0 : activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    public static List<WeakReference<View>> getSensitiveViews() {
        return sensitiveViews;
    }

    public static final class Session {
        private final String id;
        private final boolean opened;
        private final Set<Integer> videosWithFrames = new HashSet<>();
        private int videoCount;
        private boolean ended;

        private Session(String id, boolean opened) {
            this.id = id;
            this.opened = opened;
        }

        // Opened here and not ended by its final video.
        public synchronized boolean isValid() {
            return opened && !ended;
        }

        public synchronized void closeVideo(boolean finalRecord) {
            videoCount++;
            ended = finalRecord;
        }

        public synchronized int getVideoCount() {
            return videoCount;
        }

        // A closed video is ready once frames were saved for it.
        public synchronized boolean isVideoReady(int index) {
            return index < videoCount && videosWithFrames.contains(index);
        }

        public synchronized boolean isLastVideo(int index) {
            return ended && index == videoCount - 1;
        }

        private synchronized void onFirstFrameSaved() {
            videosWithFrames.add(videoCount);
        }
    }
}
