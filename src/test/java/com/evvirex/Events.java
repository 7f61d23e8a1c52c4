package com.evvirex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: collects callback events from any thread; next() waits at most 10 s, idling the
 * main looper meanwhile for callbacks posted there.
 */
public final class Events {
    private final LinkedBlockingQueue<Object> mQueue = new LinkedBlockingQueue<>();

    public void add(Object event) {
        mQueue.add(event);
    }

    @SuppressWarnings("unchecked")
    public <T> T next() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Object event = mQueue.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) {
                return (T) event;
            }
        }
        throw new AssertionError("no callback within 10 s");
    }
}
