/*
 * Static helpers that build framework tracing and accessibility touch-delegate objects and set the
 * content MIME types an editor accepts.
 */
package androidx.webkit.internal;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import java.util.Map;

public final class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // The array reference is stored without copying, so later edits to it are seen.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
