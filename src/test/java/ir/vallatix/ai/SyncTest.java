package ir.vallatix.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.Backend;
import stubs.Release;
import stubs.WebLayer;

/** Events, sync, inbox, logout, policy and the background worker, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private MainActivity app;

    @Before
    public void start() throws Exception {
        app = WebLayer.start();
        // load() queues app_first_open on its own executor.
        assertTrue(Await.until(() -> SecureStore.get(app, "event_queue") != null));
        session("demo-session");
    }

    private void session(String value) throws Exception {
        WebLayer.call(app, "IranVault", "set", new JSONObject().put("key", "session").put("value", value));
    }

    private JSONObject call(String method, String options) throws Exception {
        return WebLayer.call(app, "AppServices", method, new JSONObject(options));
    }

    private JSONArray queue() throws Exception {
        final String raw = SecureStore.get(app, "event_queue");
        // A missing queue reads as empty, as after logout.
        return raw == null ? new JSONArray() : new JSONArray(raw);
    }

    /** Calls sync and waits for the work that it schedules to run. */
    private JSONObject sync() throws Exception {
        final JSONObject reply = call("sync", "{}");
        // The reply comes back before the scheduled work runs, so this waits until the first entry
        // of the unique work "iran-inbox-now" has finished.
        assertTrue(Await.until(() -> WorkManager.getInstance(app).getWorkInfosForUniqueWork("iran-inbox-now").get().get(0).getState().isFinished()));
        return reply;
    }

    private WorkInfo.State runWorker() throws Exception {
        // Runs AppSyncWorker as plain one-time work, apart from the app's unique work names, and
        // returns its final state.
        final OneTimeWorkRequest work = OneTimeWorkRequest.from(AppSyncWorker.class);
        WorkManager.getInstance(app).enqueue(work);
        assertTrue(Await.until(() -> WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState().isFinished()));
        return WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState();
    }

    private Notification posted() {
        // Notification id 420 is the one the worker's inbox notice uses; null means nothing is
        // posted under it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(420);
    }

    private static JSONObject inbox(int items, long gapSeconds) throws Exception {
        final JSONArray results = new JSONArray();
        for (int index = 0; index < items; index++) results.put(new JSONObject().put("id", "i-" + index).put("read", false));
        // Builds an inbox of the given number of unread items with ids i-0, i-1 and so on, local
        // notifications enabled and the given minimum gap.
        return new JSONObject().put("results", results).put("unread", items).put("local_notifications_enabled", true).put("local_min_gap_seconds", gapSeconds);
    }

    @Test
    public void eventIsQueuedWithItsContext() throws Exception {
        assertTrue(call("event", "{\"name\":\"message_sent\"}").getBoolean("success"));
        // The newest event is the last element, since enqueue appends.
        final JSONObject event = queue().getJSONObject(queue().length() - 1);

        assertEquals("message_sent", event.getString("name"));
        // Each event carries the current analytics_session id as its session_id.
        assertEquals(SecureStore.get(app, "analytics_session"), event.getString("session_id"));
        assertEquals(18, event.getInt("app_version_code"));
        assertEquals("direct", event.getString("distribution_channel"));
        assertTrue(event.has("id") && event.has("queued_at"));
        // home_ready is accepted by replayEvent but refused here, and a missing name is refused
        // too.
        assertEquals("invalid_event", call("event", "{\"name\":\"home_ready\"}").getJSONObject("error").getString("message"));
        assertEquals("invalid_event", call("event", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void syncCachesTheInboxAndSendsTheQueue() throws Exception {
        // Before any sync, the inbox call answers with zero unread.
        assertEquals(0, call("inbox", "{}").getJSONObject("data").getInt("unread"));
        call("event", "{\"name\":\"message_sent\"}");

        assertTrue(sync().getBoolean("success"));
        // The cached inbox must match the backend's demo-session inbox exactly, compared as JSON
        // text.
        assertEquals(Backend.inboxes.get("demo-session").toString(), call("inbox", "{}").getJSONObject("data").toString());
        assertTrue(Backend.events.stream().anyMatch(event -> event.optString("name").equals("message_sent")));
        // A successful send leaves the queue empty.
        assertEquals(0, queue().length());
    }

    @Test
    public void withoutSessionEventsAreStillSent() throws Exception {
        WebLayer.call(app, "IranVault", "remove", new JSONObject().put("key", "session"));

        sync();
        // Events are sent even with no session stored.
        assertTrue(Backend.events.stream().anyMatch(event -> event.optString("name").equals("app_first_open")));
        assertEquals(0, queue().length());
    }

    @Test
    public void flushSendsFiftyAndKeepsWhatCameMeanwhile() throws Exception {
        for (int index = 0; index < 59; index++) AppSyncWorker.enqueue(app, new JSONObject().put("id", "e-" + index).put("name", "message_sent"));
        // This runs while the batch is being sent, so "late" lands in the queue during the flush.
        Backend.onEvents = () -> {
            try {
                AppSyncWorker.enqueue(app, new JSONObject().put("id", "late").put("name", "message_sent"));
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        };

        AppSyncWorker.flush(app, "demo-session");
        // The queue held app_first_open plus e-0 to e-58, 60 in all; one flush sends the first 50,
        // leaving e-49 to e-58, and "late" makes 11 at index 10.
        assertEquals(50, Backend.events.size());
        assertEquals(11, queue().length());
        assertEquals("late", queue().getJSONObject(10).getString("id"));
    }

    @Test
    public void queueKeepsTheNewest499OfTheWeek() throws Exception {
        final JSONArray stored = new JSONArray();
        stored.put(new JSONObject().put("id", "old").put("queued_at", System.currentTimeMillis() - Duration.ofDays(8).toMillis()));
        // One entry is eight days old and 600 are fresh.
        for (int index = 0; index < 600; index++) stored.put(new JSONObject().put("id", "e-" + index).put("queued_at", System.currentTimeMillis()));
        SecureStore.set(app, "event_queue", stored.toString());

        // The old entry is dropped for age, and the newest 499 of the 600 are kept with the new
        // event, 500 in all, so the first kept is e-101 (600 minus 499).
        AppSyncWorker.enqueue(app, new JSONObject().put("id", "new"));
        assertEquals(500, queue().length());
        assertEquals("e-101", queue().getJSONObject(0).getString("id"));

        // With only the old entry and e-0, age alone drops the old one, leaving e-0 and the new
        // event.
        SecureStore.set(app, "event_queue", new JSONArray().put(stored.get(0)).put(stored.get(1)).toString());
        AppSyncWorker.enqueue(app, new JSONObject().put("id", "new"));
        assertEquals("e-0", queue().getJSONObject(0).getString("id"));
        assertEquals(2, queue().length());
    }

    @Test
    public void logoutClearsEverything() throws Exception {
        // Offline for WorkManager, so that no scheduled run comes after the logout.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The call itself stores the inbox, as the next assertion shows, while its scheduled work
        // stays pending offline.
        call("sync", "{}");
        assertNotNull(SecureStore.get(app, "inbox"));
        final String analytics = SecureStore.get(app, "analytics_session");
        // Posts under 420 so that the cancellation done by logout can be checked.
        app.getSystemService(NotificationManager.class).notify(420, new Notification());

        assertTrue(call("logout", "{}").getBoolean("success"));
        assertNull(SecureStore.get(app, "inbox"));
        assertNull(SecureStore.get(app, "delivered"));
        assertNull(SecureStore.get(app, "event_queue"));
        // Logout starts a new analytics session instead of keeping the old id.
        assertNotEquals(analytics, SecureStore.get(app, "analytics_session"));
        assertNull(posted());
        // Every run of the unique work "iran-inbox-sync" must end up cancelled.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("iran-inbox-sync").get().stream().allMatch(info -> info.getState() == WorkInfo.State.CANCELLED));
    }

    @Test
    public void policyIsCachedForAnHourAndFallsBackOffline() throws Exception {
        // With no release on the backend and nothing cached yet, a forced fetch reports
        // unavailable.
        assertEquals("unavailable", offlinePolicy().getString("status"));
        final JSONObject policy = call("policy", "{}").getJSONObject("data");
        assertEquals(Backend.release.versionCode, policy.getInt("version_code"));
        // The policy is cached under a key holding the channel and the version code 18.
        assertEquals(policy.toString(), SecureStore.get(app, "release_policy_direct_18"));

        Backend.downloadUrl = "https://updates.example/releases/other.apk";
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        // 59 minutes in, the cached URL still comes back although the backend changed; force
        // bypasses the cache.
        assertEquals(policy.getString("download_url"), call("policy", "{}").getJSONObject("data").getString("download_url"));
        assertEquals(Backend.downloadUrl, call("policy", "{\"force\":true}").getJSONObject("data").getString("download_url"));
        Backend.downloadUrl = "https://updates.example/releases/third.apk";
        // The forced fetch renewed the cache, so 61 minutes after it the hour is over and the next
        // call fetches again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        assertEquals(Backend.downloadUrl, call("policy", "{}").getJSONObject("data").getString("download_url"));

        // With the backend failing, the last cached policy comes back flagged offline.
        final JSONObject offline = offlinePolicy();
        assertTrue(offline.getBoolean("offline"));
        assertEquals(Backend.downloadUrl, offline.getString("download_url"));
    }

    private JSONObject offlinePolicy() throws Exception {
        final Release release = Backend.release;
        Backend.release = null;
        try {
            return call("policy", "{\"force\":true}").getJSONObject("data");
        } finally {
            // Backend fields are static, so the release is put back even if the call throws,
            // keeping later calls of this test online.
            Backend.release = release;
        }
    }

    @Test
    public void workerNotifiesOfNewUnreadItemsInTheBackground() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Pausing the activity puts the app in the background, where the worker may post; the
        // permission is granted first.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        assertEquals(Backend.inboxes.get("demo-session").toString(), SecureStore.get(app, "inbox"));
        // The worker posts its notice with the whale_mark small icon.
        assertEquals(R.drawable.whale_mark, posted().getSmallIcon().getResId());
    }

    @Test
    public void workThatSyncSchedulesRevokesASessionTheBackendRefuses() throws Exception {
        // The backend refuses this session; the work that sync schedules then removes both the
        // session and the cached inbox.
        session("expired-session");
        SecureStore.set(app, "inbox", "{}");

        sync();
        assertNull(SecureStore.get(app, "session"));
        assertNull(SecureStore.get(app, "inbox"));
    }

    @Test
    public void notificationsKeepTheGapAndStayOutOfTheForeground() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The static foreground flag is set directly; while it is true, saving an inbox posts
        // nothing.
        AppServicesPlugin.foreground = true;
        AppSyncWorker.saveInbox(app, "demo-session", inbox(1, 0));
        assertNull(posted());

        AppServicesPlugin.foreground = false;
        // With a one-hour gap, the first background save posts one notice and the next save within
        // the hour posts none.
        AppSyncWorker.saveInbox(app, "demo-session", inbox(2, 3_600));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        app.getSystemService(NotificationManager.class).cancelAll();
        AppSyncWorker.saveInbox(app, "demo-session", inbox(3, 3_600));
        assertNull(posted());
        // An hour later.
        app.getSharedPreferences("whale.notifications", 0).edit().putLong("last", System.currentTimeMillis() - 3_600_000).commit();
        AppSyncWorker.saveInbox(app, "demo-session", inbox(4, 3_600));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void inboxOfAnOlderSessionIsDroppedAndDeliveredIdsAreTrimmed() throws Exception {
        // An inbox for a session other than the stored one is not saved.
        AppSyncWorker.saveInbox(app, "older-session", inbox(1, 0));
        assertNull(SecureStore.get(app, "inbox"));

        // 1200 ids go in, 1000 remain, and i-0 sits at the last index, 999.
        AppSyncWorker.saveInbox(app, "demo-session", inbox(1_200, 0));
        final JSONArray delivered = new JSONArray(SecureStore.get(app, "delivered"));
        assertEquals(1_000, delivered.length());
        assertEquals("i-0", delivered.getString(999));
    }
}
