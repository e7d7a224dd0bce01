package ir.vallatix.ai;

import java.util.concurrent.Callable;

/** Waits for work that the app runs on its own executors. */
final class Await {
    static boolean until(Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            if (condition.call()) return true;
            Thread.sleep(10);
        }
        return false;
    }
}
