package com.evvirex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.Supplier;

/**
 * Test helper for sessions: waits up to 15 s for probe to answer non-null (and not false), running the
 * main looper with the clock advancing meanwhile (PAUSED looper: Handler timers fire only as it does).
 */
public final class Until {
    private Until() {
    }

    public static <T> T until(Supplier<T> probe) {
        long last = System.currentTimeMillis();
        long end = last + 15_000;
        while (System.currentTimeMillis() < end) {
            // the looper clock keeps pace with the real one
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            T answer = probe.get();
            if (answer != null && !Boolean.FALSE.equals(answer)) {
                return answer;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("nothing within 15 s");
    }
}
