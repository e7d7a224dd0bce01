package stubs;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import ir.vallatix.ai.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the app's web layer, the page in the WebView (a renderer this machine lacks): it posts
 * bridge messages through the androidBridge JavaScript interface, as the page's script does, and takes
 * each reply and event that the bridge sends back with window.Capacitor.fromNative(...). Its start also
 * does the host's part of starting the app.
 */
@Implements(WebView.class)
public class WebLayer extends ShadowWebView {
    private static final String REPLY = "window.Capacitor.fromNative(";
    private static final List<JSONObject> received = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (script.startsWith(REPLY)) {
            try {
                received.add(new JSONObject(script.substring(REPLY.length(), script.length() - 1)));
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
        super.evaluateJavascript(script, callback);
    }

    /**
     * Starts the app as the launcher does, on a device with its Keystore, WebView and installed app's
     * signing certificate in place, and the backend stand-in running.
     */
    public static MainActivity start() {
        try {
            AndroidKeyStore.install();
            Backend.start();
            final Context context = RuntimeEnvironment.getApplication();
            Release.install(context, Release.PUBLISHER);
            final PackageInfo webView = new PackageInfo();
            webView.packageName = "com.google.android.webview";
            webView.versionName = "131.0.6778.135";
            setCurrentWebViewPackage(webView);
            // The device is online on a validated network, as WorkManager's network constraint asks.
            final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
            // Each start is a new process: singletons that an earlier start left in this JVM go.
            for (String[] field : new String[][] {{"androidx.startup.AppInitializer", "sInstance"},
                    {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}}) {
                final Field singleton = Class.forName(field[0]).getDeclaredField(field[1]);
                singleton.setAccessible(true);
                singleton.set(null, null);
            }
            // Robolectric creates no manifest providers: this does the host's part, so that WorkManager's
            // startup provider initialises it.
            for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        received.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts one bridge message, {"callbackId", "pluginId", "methodName", "options"}. */
    public static void post(MainActivity activity, String message) {
        final WebLayer page = Shadow.extract(activity.getBridge().getWebView());
        ((MessageHandler) page.getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** Every reply and event sent back since the start, in order. */
    public static List<JSONObject> received() {
        return received;
    }

    /** Idles the main looper until count replies or events for the callback have come, or the time is up. */
    public static List<JSONObject> replies(String callbackId, int count, long millis) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + millis;
        List<JSONObject> found;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            found = received.stream().filter(reply -> callbackId.equals(reply.optString("callbackId"))).collect(Collectors.toList());
            if (found.size() >= count) break;
            Thread.sleep(5);
        } while (System.currentTimeMillis() < deadline);
        return found;
    }

    /** Posts a call and gives its reply. */
    public static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        final String id = String.valueOf(System.nanoTime());
        post(activity, new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        final List<JSONObject> replies = replies(id, 1, 20_000);
        if (replies.isEmpty()) throw new AssertionError("no reply to " + plugin + "." + method);
        return replies.get(0);
    }
}
