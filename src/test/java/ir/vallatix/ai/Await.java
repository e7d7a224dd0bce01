package ir.vallatix.ai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits for work that the app runs on its own executors, running the main looper meanwhile. */
final class Await {
    static boolean until(Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(10);
        }
        return false;
    }
}
