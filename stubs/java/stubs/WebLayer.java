package stubs;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import ir.vallatix.ai.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the app's web layer, the page in the WebView (a renderer this machine lacks): it posts
 * bridge messages through the androidBridge JavaScript interface, as the page's script does, and takes
 * each reply and event that the bridge sends back with window.Capacitor.fromNative(...).
 */
@Implements(WebView.class)
public class WebLayer extends ShadowWebView {
    private static final String REPLY = "window.Capacitor.fromNative(";
    private static final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (script.startsWith(REPLY)) {
            try {
                replies.add(new JSONObject(script.substring(REPLY.length(), script.length() - 1)));
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
        super.evaluateJavascript(script, callback);
    }

    /** Starts the app as the launcher does, with the device's Keystore and WebView in place. */
    public static MainActivity start() {
        AndroidKeyStore.install();
        final PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        setCurrentWebViewPackage(webView);
        replies.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts one bridge message, {"callbackId", "pluginId", "methodName", "options"}. */
    public static void post(MainActivity activity, String message) {
        final WebLayer page = Shadow.extract(activity.getBridge().getWebView());
        ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** The next reply or event the bridge sends back, or null after the timeout. */
    public static JSONObject next(long millis) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + millis;
        JSONObject reply;
        while ((reply = replies.poll()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply;
    }

    /** Posts a call and gives its reply. */
    public static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        final String id = String.valueOf(System.nanoTime());
        post(activity, new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        for (JSONObject reply; (reply = next(20_000)) != null; ) {
            if (id.equals(reply.optString("callbackId"))) return reply;
        }
        throw new AssertionError("no reply to " + plugin + "." + method);
    }
}
