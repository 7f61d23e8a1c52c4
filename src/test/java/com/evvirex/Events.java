package com.evvirex;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test helper: collects callback events from any thread; next() waits for the next one with
 * Until.until, which runs the main looper meanwhile for callbacks posted there.
 */
public final class Events {
    private final LinkedBlockingQueue<Object> mQueue = new LinkedBlockingQueue<>();

    public void add(Object event) {
        mQueue.add(event);
    }

    @SuppressWarnings("unchecked")
    public <T> T next() {
        return (T) Until.until(mQueue::poll);
    }
}
