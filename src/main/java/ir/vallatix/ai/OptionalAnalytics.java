/*
 * Every analytics hook does nothing, and consent always returns false whatever is requested.
 */
package ir.vallatix.ai;

import android.app.Activity;

final class OptionalAnalytics {

    static void restore(Activity activity) {
    }

    static boolean consent(Activity activity, boolean enabled) {
        return false;
    }

    static void identity(String id) {
    }

    static void event(String name) {
    }
}
