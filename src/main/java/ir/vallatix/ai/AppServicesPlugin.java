/*
 * Exposes app services to the web layer through a Capacitor plugin: build info, analytics events,
 * notification inbox, release policy, direct update download and install, replay analytics consent
 * and notification permission. Work runs on two per-instance single-thread executors, so tasks on
 * each run in submission order: local holds the storage-only tasks and io holds those that call
 * AppSyncWorker.request, flush or DirectUpdate. A static, shared, bounded pool sends optional
 * analytics in the background. Every call is settled with resolve or reject, often from a
 * background thread.
 */
package ir.vallatix.ai;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppServices", permissions = @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS))
public class AppServicesPlugin extends Plugin {
  /**
   * Written from the resume and pause callbacks; volatile so other threads see the latest value
   * without locking.
   */
  static volatile boolean foreground;
  private final ExecutorService io = Executors.newSingleThreadExecutor(),
    local = Executors.newSingleThreadExecutor();
  /**
   * One daemon worker with a 64-slot queue; DiscardPolicy silently drops tasks once the queue is
   * full, so optional analytics can be lost but never blocks or throws at the caller. Static, so
   * it is shared by every plugin instance.
   */
  private static final ThreadPoolExecutor optional = new ThreadPoolExecutor(
    1,
    1,
    30,
    TimeUnit.SECONDS,
    new ArrayBlockingQueue<>(64),
    runnable -> {
      Thread thread = new Thread(runnable, "optional-analytics");
      thread.setDaemon(true);
      return thread;
    },
    new ThreadPoolExecutor.DiscardPolicy()
  );
  /**
   * Allow-list for event(); any other name, including null, is rejected before anything is queued.
   */
  private static final Set<String> EVENTS = new HashSet<>(Arrays.asList(
    "app_opened",
    "app_first_open",
    "app_resumed",
    "auth_started",
    "conversation_created",
    "message_sent",
    "ai_response_completed",
    "ai_response_failed",
    "think_harder_enabled",
    "research_mode_enabled",
    "attachment_uploaded",
    "folder_created",
    "conversation_deleted",
    "subscription_viewed",
    "checkout_started",
    "purchase_failed",
    "notification_received",
    "notification_opened",
    "app_update_available",
    "app_update_prompted",
    "app_update_started",
    "app_update_completed"
  ));
  /**
   * Separate allow-list for replayEvent(); only app_opened appears in both sets.
   */
  private static final Set<String> REPLAY_EVENTS = new HashSet<>(Arrays.asList(
    "app_opened",
    "phone_screen_viewed",
    "phone_auth_started",
    "login_succeeded",
    "subscription_touchpoint_viewed",
    "subscription_touchpoint_clicked",
    "premium_feature_selected",
    "paywall_viewed",
    "paywall_dismissed",
    "subscription_page_viewed",
    "subscription_plan_selected",
    "checkout_redirected",
    "payment_returned",
    "home_ready",
    "starter_clicked",
    "followups_shown",
    "followup_clicked",
    "sources_opened",
    "conversation_continued",
    "purchase_returned"
  ));

  @PluginMethod
  public void info(PluginCall call) {
    // Synchronous, since every value is a build constant; the capability list is fixed and does
    // not probe the device.
    call.resolve(
      new JSObject()
        .put("channel", BuildConfig.DISTRIBUTION)
        .put("versionCode", BuildConfig.VERSION_CODE)
        .put("versionName", BuildConfig.VERSION_NAME)
        .put("protocol", 1)
        .put("apiOrigin", BuildConfig.API_ORIGIN)
        .put(
          "capabilities",
          JSArray.from(
            new String[] {
              "secure_storage",
              "notifications",
              "direct_update",
            }
          )
        )
    );
  }

  @Override
  public void load() {
    // Every step runs in one try on local, so an exception skips all later steps, including the
    // installed_version write.
    local.execute(() -> {
      try {
        // A fresh session id is stored on every load, replacing the previous one.
        SecureStore.set(
          getContext(),
          "analytics_session",
          UUID.randomUUID().toString()
        );
        String previous = SecureStore.get(getContext(), "installed_version");
        String current = String.valueOf(BuildConfig.VERSION_CODE);
        // Drop downloaded update files older than a week
        File[] staged = new File(getContext().getCacheDir(), "updates").listFiles();
        if (staged != null)
          for (File item : staged)
            if (
              System.currentTimeMillis() - item.lastModified() >
              TimeUnit.DAYS.toMillis(7)
            ) item.delete();
        // With no stored version the event is app_first_open; with stored "17" and current "18" it
        // is app_update_completed; with equal values nothing happens. installed_version is written
        // only after enqueue returns, so a failed enqueue leaves the old value and the check runs
        // again on the next load.
        if (previous == null || !previous.equals(current)) {
          String event = previous == null
            ? "app_first_open"
            : "app_update_completed";
          AppSyncWorker.enqueue(
            getContext(),
            new JSONObject()
              .put("id", UUID.randomUUID().toString())
              .put("name", event)
              .put("timestamp", Instant.now().toString())
              .put("metadata", new JSONObject())
          );
          SecureStore.set(getContext(), "installed_version", current);
          // Version changed: remove every remaining update file
          File[] remaining = new File(getContext().getCacheDir(), "updates").listFiles();
          if (remaining != null) for (File item : remaining) item.delete();
        }
      } catch (Exception ignored) {}
    });
  }

  @Override
  protected void handleOnResume() {
    foreground = true;
    super.handleOnResume();
  }

  @Override
  protected void handleOnPause() {
    foreground = false;
    super.handleOnPause();
  }

  @PluginMethod
  public void sync(PluginCall call) {
    AppSyncWorker.schedule(getContext());
    io.execute(() -> {
      try {
        // Inbox refresh and flush sit in separate try blocks, so a failed inbox request still lets
        // the flush run, and the call resolves either way.
        String token = SecureStore.get(getContext(), "session");
        if (token != null)
          AppSyncWorker.saveInbox(
            getContext(),
            token,
            AppSyncWorker.request(getContext(), "notifications", null, token)
          );
      } catch (Exception ignored) {}
      try {
        // The session is read again here and may be null; flush receives it as is.
        AppSyncWorker.flush(getContext(), SecureStore.get(getContext(), "session"));
      } catch (Exception ignored) {}
      call.resolve();
    });
  }

  @PluginMethod
  public void logout(PluginCall call) {
    local.execute(() -> {
      try {
        // Any failure from clear rejects with cleanup_failed instead of resolving.
        AppSyncWorker.clear(getContext());
        call.resolve();
      } catch (Exception ignored) { call.reject("cleanup_failed"); }
    });
  }

  @PluginMethod
  public void inbox(PluginCall call) {
    local.execute(() -> {
      try {
        String cached = SecureStore.get(getContext(), "inbox");
        // With nothing cached the caller gets an empty results array and unread 0; a cached string
        // that is not valid JSON rejects with cache_unavailable.
        call.resolve(cached == null ? new JSObject().put("results", new JSArray()).put("unread", 0) : new JSObject(cached));
      } catch (Exception ignored) { call.reject("cache_unavailable"); }
    });
  }

  @PluginMethod
  public void event(PluginCall call) {
    String name = call.getString("name");
    // Checked on the calling thread so an invalid name never reaches the queue.
    if (!EVENTS.contains(name)) {
      call.reject("invalid_event");
      return;
    }
    local.execute(() -> {
      try {
        JSONObject event = new JSONObject()
          .put("id", UUID.randomUUID().toString())
          .put("name", name)
          .put("timestamp", Instant.now().toString())
          .put("metadata", new JSONObject());
        // The event is handed to AppSyncWorker.enqueue before the optional analytics task is
        // submitted; if the optional pool drops the task, the call still resolves.
        AppSyncWorker.enqueue(getContext(), event);
        optional.execute(() -> OptionalAnalytics.event(name));
        call.resolve();
      } catch (Exception ignored) { call.reject("queue_unavailable"); }
    });
  }

  @PluginMethod
  public void policy(PluginCall call) {
    io.execute(() -> {
      try {
        String key = "release_policy_direct_18";
        String cached = SecureStore.get(getContext(), key);
        SharedPreferences cache = getContext().getSharedPreferences("whale.policy", Context.MODE_PRIVATE);
        long elapsed = cache.getLong("elapsed", 0);
        // elapsedRealtime restarts at boot, so a timestamp saved before a reboot gives a negative
        // age and forces a fetch. Example: saved 10_000_000, now 12_000_000 gives age 2_000_000,
        // under 3_600_000, so the cache is served; after a reboot, now 500_000 gives a negative
        // age. elapsed > 0 excludes the default when nothing was ever stored.
        long age = SystemClock.elapsedRealtime() - elapsed;
        // Serve the cached policy for up to an hour unless a refresh is forced
        if (!Boolean.TRUE.equals(call.getBoolean("force", false)) && cached != null && elapsed > 0 && age >= 0 && age < 3_600_000) {
          call.resolve(new JSObject(cached));
          return;
        }
        String installation = SecureStore.get(getContext(), "installation");
        JSONObject policy = AppSyncWorker.request(getContext(), "app/policy?channel=direct&version_code=18&installation_id=" + installation, null, null);
        SecureStore.set(getContext(), key, policy.toString());
        // The timestamp is written only after the policy string is stored, so a failed store
        // leaves the old timestamp in place.
        cache.edit().putLong("elapsed", SystemClock.elapsedRealtime()).apply();
        call.resolve(new JSObject(policy.toString()));
      } catch (Exception error) {
        try {
          String cached = SecureStore.get(getContext(), "release_policy_direct_18");
          // Any failure falls back to the cached policy, or to status unavailable, and both carry
          // offline true; a call is rejected only when this fallback also throws.
          JSObject fallback = cached == null ? new JSObject().put("status", "unavailable") : new JSObject(cached);
          call.resolve(fallback.put("offline", true));
        } catch (Exception fallbackError) { call.reject("policy_unavailable"); }
      }
    });
  }

  @PluginMethod
  public void downloadUpdate(PluginCall call) {
    io.execute(() -> {
      try {
        // Each progress callback is sent to JavaScript listeners as a downloadProgress event with
        // the byte count; any exception from download becomes update_verification_failed.
        DirectUpdate.download(getContext(), bytes -> notifyListeners("downloadProgress", new JSObject().put("bytes", bytes)));
        call.resolve();
      } catch (Exception ignored) { call.reject("update_verification_failed"); }
    });
  }

  @PluginMethod
  public void cancelUpdate(PluginCall call) { DirectUpdate.cancel(); call.resolve(); }

  @PluginMethod
  public void installUpdate(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // From Android O the app needs the install-unknown-apps permission; without it the user is
      // sent to that settings page and the flow continues in installPermissionResult.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
        try {
          startActivityForResult(call, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName())), "installPermissionResult");
        } catch (Exception ignored) { call.reject("install_unavailable"); }
        return;
      }
      installVerifiedUpdate(call);
    });
  }

  @ActivityCallback
  private void installPermissionResult(PluginCall call, ActivityResult ignored) {
    // The saved call can come back null, and then there is nothing to settle.
    if (call == null) return;
    // The result code is ignored; permission is decided by asking the package manager again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) { call.reject("install_permission_required"); return; }
    installVerifiedUpdate(call);
  }

  private void installVerifiedUpdate(PluginCall call) {
    io.execute(() -> {
      try {
        // Getting the installer intent runs on io, and the activity is started back on the UI
        // thread.
        Intent intent = DirectUpdate.installer(getContext());
        getActivity().runOnUiThread(() -> { try { getActivity().startActivity(intent); call.resolve(); } catch (Exception ignored) { call.reject("install_unavailable"); } });
      } catch (Exception ignored) { call.reject("install_unavailable"); }
    });
  }

  @PluginMethod
  public void replayEvent(PluginCall call) {
    String name = call.getString("name");
    if (!REPLAY_EVENTS.contains(name)) { call.reject("invalid_event"); return; }
    // Unlike event(), nothing is queued; the name goes straight to OptionalAnalytics on the UI
    // thread.
    getActivity().runOnUiThread(() -> { OptionalAnalytics.event(name); call.resolve(); });
  }

  @PluginMethod
  public void replayIdentity(PluginCall call) {
    String id = call.getString("id", "");
    // An empty id is accepted and passed through. Otherwise it must be exactly 36 characters of
    // lowercase hex and hyphens, the form of UUID.toString(), so an uppercase id is rejected.
    if (!id.isEmpty() && !id.matches("[a-f0-9-]{36}")) {
      call.reject("invalid_identity");
      return;
    }
    getActivity().runOnUiThread(() -> { OptionalAnalytics.identity(id); call.resolve(); });
  }

  @PluginMethod
  public void analyticsStatus(PluginCall call) {
    // Reports true when consent was never recorded.
    call.resolve(new JSObject().put("replay_allowed", getContext().getSharedPreferences("vallatix.replay", Context.MODE_PRIVATE).getBoolean("enabled", true)));
  }

  @PluginMethod
  public void analyticsConsent(PluginCall call) {
    // A missing or null granted counts as false.
    boolean granted = Boolean.TRUE.equals(call.getBoolean("granted", false));
    getContext().getSharedPreferences("vallatix.replay", Context.MODE_PRIVATE).edit().putBoolean("enabled", granted).putBoolean("firebase_granted", granted).apply();
    // The stored flags are written before consent is applied; the resolved enabled value is what
    // OptionalAnalytics.consent returns, not the requested value.
    getActivity().runOnUiThread(() -> call.resolve(new JSObject().put("enabled", OptionalAnalytics.consent(getActivity(), granted))));
  }

  @PluginMethod
  public void requestNotifications(PluginCall call) {
    // Below Android 13 the call resolves with no granted field.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      call.resolve();
      return;
    }
    requestPermissionForAlias("notifications", call, "notificationResult");
  }

  @PermissionCallback
  private void notificationResult(PluginCall call) {
    call.resolve(
      new JSObject()
        .put(
          "granted",
          getPermissionState("notifications") == PermissionState.GRANTED
        )
    );
  }

  @PluginMethod
  public void requestReview(PluginCall call) {
    String channel = BuildConfig.DISTRIBUTION;
    // No store package is set for this build, so reviews are unavailable
    String target = "";
    if (target.isEmpty()) {
      call.reject("review_unavailable");
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        // Bazaar builds use ACTION_EDIT with a bazaar details link; any other channel uses
        // ACTION_VIEW with a myket comment link.
        Intent intent = new Intent(
          channel.equals("bazaar")
            ? Intent.ACTION_EDIT
            : Intent.ACTION_VIEW,
          Uri.parse(
            channel.equals("bazaar")
              ? "bazaar://details?id=" + getContext().getPackageName()
              : "myket://comment?id=" + getContext().getPackageName()
          )
        );
        intent.setPackage(target);
        getActivity().startActivity(intent);
        call.resolve();
      } catch (ActivityNotFoundException ignored) {
        call.reject("review_unavailable");
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    // shutdownNow interrupts running tasks and drops queued ones; the static optional pool is not
    // shut down here.
    io.shutdownNow();
    local.shutdownNow();
    super.handleOnDestroy();
  }
}
