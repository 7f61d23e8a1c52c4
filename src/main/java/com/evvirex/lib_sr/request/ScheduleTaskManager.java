/*
 * Runs a list of Runnables repeatedly on its own HandlerThread, once per interval, until stopped.
 * startTask posts mScheduledRun after one interval, and each run executes the tasks and posts
 * itself again while mTaskStarted is true. setPause skips the tasks but keeps the cycle going.
 * stopTask ends the cycle, and release also quits the thread.
 */
package com.evvirex.lib_sr.request;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

public class ScheduleTaskManager {
    public static int SCHEDULE_TIME_SECOND_MS = 1000;
    private static String TAG = "Request Manager";
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private int mIntervalMs;
    private boolean mPause;
    private List<Runnable> mTaskList;
    private boolean mTaskStarted;

    // Runs all tasks unless paused, then schedules the next round.
    private final Runnable mScheduledRun = () -> {
        if (!this.mPause) {
            for (Runnable runnable : this.mTaskList) {
                runnable.run();
            }
        }
        runTask();
    };

    public ScheduleTaskManager(int intervalMs) {
        this.mTaskStarted = false;
        this.mPause = false;
        this.mIntervalMs = SCHEDULE_TIME_SECOND_MS;
        this.mHandlerThread = new HandlerThread("ScheduleTaskManager");
        this.mHandlerThread.start();
        this.mHandler = new Handler(this.mHandlerThread.getLooper());
        this.mTaskList = new ArrayList<>();
        // Replaces the one-second default set above, so with 500 the tasks run about every 500 ms
        // after startTask.
        this.mIntervalMs = intervalMs;
    }

    private void runTask() {
        // Once stopTask clears the flag, the run in progress does not post another, which ends the
        // cycle.
        if (!this.mTaskStarted) {
            return;
        }
        this.mHandler.postDelayed(this.mScheduledRun, this.mIntervalMs);
    }

    public void addTask(Runnable runnable) {
        this.mTaskList.add(runnable);
    }

    public void clearTask() {
        this.mTaskList.clear();
    }

    public void release() {
        stopTask();
        this.mHandler.removeCallbacksAndMessages(null);
        this.mHandlerThread.quitSafely();
    }

    public void setPause(boolean pause) {
        this.mPause = pause;
    }

    public void startTask() {
        this.mTaskStarted = true;
        this.mPause = false;
        if (this.mHandlerThread.isAlive()) {
            // Removing any pending run first keeps a repeated startTask from starting a second
            // cycle; after release the thread is no longer alive and nothing is posted.
            this.mHandler.removeCallbacks(this.mScheduledRun);
            runTask();
        }
    }

    public void stopTask() {
        this.mTaskStarted = false;
        this.mPause = false;
        this.mHandler.removeCallbacks(this.mScheduledRun);
    }
}
