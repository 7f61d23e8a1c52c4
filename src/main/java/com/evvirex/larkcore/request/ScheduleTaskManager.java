/*
 * Repeats a list of Runnables on its own HandlerThread at a fixed interval. startTask posts one
 * shared Runnable, which runs every task unless paused and then schedules itself again through
 * runTask while the started flag stays set. stopTask clears the flag and removes the pending post,
 * and release also quits the thread.
 */
package com.evvirex.larkcore.request;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求管理类，管理周期性任务
 */
public class ScheduleTaskManager {

    public static String TAG = "Request Manager";
    /**
     * Default interval, but the constructor always replaces it with its argument.
     */
    public static int SCHEDULE_TIME_SECOND_MS = 1000;

    public HandlerThread mHandlerThread;
    public Handler mHandler;
    public List<Runnable> mTaskList;
    public boolean mTaskStarted = false;
    public boolean mPause = false;
    public int mIntervalMs = SCHEDULE_TIME_SECOND_MS;

    // 单一的周期回调，便于 removeCallbacks 移除
    private final Runnable mScheduleRunnable = () -> {
        if (!this.mPause) {
            for (Runnable runnable : this.mTaskList) {
                runnable.run();
            }
        }
        runTask();
    };

    public ScheduleTaskManager(int scheduleTimeMs) {
        mHandlerThread = new HandlerThread("ScheduleTaskManager");
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper());
        mTaskList = new ArrayList<Runnable>();
        mIntervalMs = scheduleTimeMs;
    }

    /**
     * 添加任务
     */
    public void addTask(Runnable runnable) {
        mTaskList.add(runnable);
    }

    /**
     * 清除任务
     */
    public void clearTask() {
        mTaskList.clear();
    }

    /**
     * 关闭定时任务
     */
    public void release() {
        stopTask();
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
    }

    /**
     * 执行任务
     */
    public final synchronized void runTask() {
        if (!mTaskStarted) {
            return;
        }

        // The first run comes one interval after startTask, for example 1000 ms later when the
        // interval is 1000.
        mHandler.postDelayed(mScheduleRunnable, mIntervalMs);
    }


    public void setPause(boolean pause) {
        mPause = pause;
    }

    /***
     * 手动开启定时任务
     */
    public synchronized void startTask() {
        mTaskStarted = true;
        mPause = false;

        if (mHandlerThread.isAlive()) {
            // Removing the pending post first stops repeated startTask calls from scheduling two
            // parallel cycles.
            mHandler.removeCallbacks(mScheduleRunnable);
            runTask();
        }
    }

    /**
     * 手动关闭定时任务
     */
    public synchronized void stopTask() {
        mTaskStarted = false;
        mPause = false;

        mHandler.removeCallbacks(mScheduleRunnable);
    }
}
