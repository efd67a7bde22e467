package com.valnezo.app.dispatch;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.EnumMap;
import java.util.EnumSet;

/**
 * One worker thread for background work, plus the repeating tasks started with execute. A run of
 * a task always ends with end(task); begin(task) marks that the run reached its goal. end then
 * schedules the next run: soon when the run did not call begin, after PERIOD_MS when it did.
 */
public final class Dispatcher {
    public enum Task {
        AD_CONFIG_FETCHING,
        WHITELIST_SYNC,
        EVENT_UPLOAD
    }

    // Next run after a failed run or one that left work behind
    private static final long RETRY_DELAY_MS = 5 * 1000;
    // Next run after a run that reached its goal
    private static final long PERIOD_MS = 10 * 60 * 1000;

    public static final HandlerThread workerThread;
    public static final Handler handler;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The posted runnable of each task and whether begin was called since its run started
    private static final EnumMap<Task, Runnable> runs = new EnumMap<>(Task.class);
    private static final EnumSet<Task> begun = EnumSet.noneOf(Task.class);
    // Tasks whose run posted by execute has not started yet
    private static final EnumSet<Task> starting = EnumSet.noneOf(Task.class);

    static {
        workerThread = new HandlerThread("valnezo-worker");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    private Dispatcher() {
    }

    public static void runOnWorker(Runnable r) {
        handler.post(r);
    }

    /**
     * Runs r on the worker now and keeps it as the task's runnable, replacing (and unscheduling)
     * the one of an earlier execute of the same task.
     */
    public static synchronized void execute(Task task, Runnable r) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (Dispatcher.class) {
                    begun.remove(task);
                    starting.remove(task);
                }
                r.run();
            }
        };
        Runnable previous = runs.put(task, run);
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        starting.add(task);
        handler.post(run);
    }

    public static synchronized void begin(Task task) {
        begun.add(task);
    }

    /**
     * Does nothing for a task that was never started with execute, or whose fresh run from execute
     * is still waiting (the end of an older run must not delay it). Otherwise a pending run of the
     * task is replaced, so a task never has more than one run scheduled.
     */
    public static synchronized void end(Task task) {
        Runnable run = runs.get(task);
        if (run == null || starting.contains(task)) {
            return;
        }
        handler.removeCallbacks(run);
        handler.postDelayed(run, begun.contains(task) ? PERIOD_MS : RETRY_DELAY_MS);
    }
}
