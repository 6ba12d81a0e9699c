package com.mobvista.msdk.base.common.e;

/**
 * Description: a task for the SDK's executor.
 */
public abstract class a {
    /** Runs the task. */
    public abstract void a();

    /** Cancels the task. */
    public abstract void b();

    /** Told each state the task goes through. */
    public interface b {
        void a(int state);
    }

    /** The states of a task. */
    public static final class a_2 {
        public static final int b = 2; // running
        public static final int e = 5; // done
    }
}
