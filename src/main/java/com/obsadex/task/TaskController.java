package com.obsadex.task;

import android.content.Context;

import com.mobvista.msdk.base.common.e.a;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's tasks off the main thread.
 */
public final class TaskController {
    private static TaskController instance;
    private final TaskExecutor executor = new TaskExecutor();

    public static synchronized TaskController getInstance(Context context) {
        if (instance == null) {
            instance = new TaskController();
        }
        return instance;
    }

    public TaskExecutor getExecutor() {
        return executor;
    }

    /** Runs tasks one after another on its own thread. */
    public static final class TaskExecutor {
        private final ExecutorService service = Executors.newSingleThreadExecutor();

        /** Runs task; listener (may be null) is told it runs, then that it is done, even when it failed. */
        public void a(final a task, final a.b listener) {
            service.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        state(listener, a.a_2.b);
                        task.a();
                    } finally {
                        state(listener, a.a_2.e);
                    }
                }
            });
        }

        private static void state(a.b listener, int state) {
            if (listener != null) {
                listener.a(state);
            }
        }
    }
}
