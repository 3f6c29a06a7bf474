/*
 * Polls a condition while draining the main looper, and fails after thirty seconds.
 */
package talmelia.pro.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the app's background work and main-thread messages run until a condition holds. */
public final class Waits {
    private Waits() {
    }

    /**
     * Each pass runs the queued main-thread messages before testing, so a condition that is
     * already true costs one idle. The 20 ms sleep lets background threads move between passes.
     */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
