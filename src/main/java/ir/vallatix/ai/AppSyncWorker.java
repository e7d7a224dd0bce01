/*
 * Runs in the background to fetch the signed-in user's notification inbox and to upload queued
 * analytics events to the backend. The session token, inbox, delivered ids and event queue are all
 * kept in SecureStore, and the class lock keeps queue edits and session checks from interleaving
 * between callers and the worker. doWork reads the session, passes the fetched notifications to
 * saveInbox, then calls flush even when no session exists, which sends no Authorization header. A
 * 401 from either call goes through revoked and fails the work. schedule registers a 15-minute
 * periodic run plus an immediate one-off run.
 */
package ir.vallatix.ai;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSyncWorker extends Worker {
	/**
	 * Redirects are not followed, so a 3xx response is not successful and request reports it as
	 * service_unavailable.
	 */
	private static final OkHttpClient HTTP = new OkHttpClient.Builder()
		.connectTimeout(5, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
		.callTimeout(20, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
	public AppSyncWorker(Context context, WorkerParameters parameters) { super(context, parameters); }
	static String api() { return BuildConfig.API_ORIGIN + "/api/miniapp/v1/"; }
	/**
	 * With a non-null body the call is a JSON POST, otherwise a GET. A 401 raises Unauthorized,
	 * and any other non-2xx status raises IOException.
	 */
	static JSONObject request(Context context, String path, JSONObject body, String session) throws Exception {
		Request.Builder builder = new Request.Builder().url(api() + path)
			.header("X-Hunter-Platform", "android").header("X-Hunter-Distribution", "direct")
			.header("X-Hunter-Version-Code", String.valueOf(BuildConfig.VERSION_CODE)).header("X-Hunter-Protocol", "1")
			.header("X-Hunter-Capabilities", "secure_storage,notifications," + BuildConfig.DISTRIBUTION + "_update");
		if (session != null) builder.header("Authorization", "Bearer " + session);
		if (body != null) builder.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
		try (Response response = HTTP.newCall(builder.build()).execute()) {
			if (response.code() == 401) throw new Unauthorized();
			if (!response.isSuccessful()) throw new IOException("service_unavailable");
			// When the length is unknown, contentLength is -1 and passes this check, so the loop
			// below enforces the 1048576-byte cap.
			if (response.body() == null || response.body().contentLength() > 1024 * 1024) throw new IOException("response_limit");
			InputStream input = response.body().byteStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			// Read at most 1 MiB even when the declared length is missing
			for (int read; (read = input.read(data)) != -1;) {
				// After 128 full 8192-byte reads the buffer holds exactly 1048576 bytes, so any
				// further byte throws.
				if (output.size() + read > 1024 * 1024) throw new IOException("response_limit");
				output.write(data, 0, read);
			}
			return new JSONObject(output.toString("UTF-8"));
		}
	}
	/**
	 * KEEP on both requests leaves an existing periodic schedule unchanged and does not queue a
	 * second immediate run while one is pending. Retries back off exponentially from 30 seconds.
	 */
	static void schedule(Context context) {
		Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
		WorkManager.getInstance(context).enqueueUniquePeriodicWork("iran-inbox-sync", ExistingPeriodicWorkPolicy.KEEP,
			new PeriodicWorkRequest.Builder(AppSyncWorker.class, 15, TimeUnit.MINUTES).setConstraints(constraints)
			.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build());
		WorkManager.getInstance(context).enqueueUniqueWork("iran-inbox-now", ExistingWorkPolicy.KEEP,
			new OneTimeWorkRequest.Builder(AppSyncWorker.class).setConstraints(constraints).build());
	}
	/**
	 * Drops all local inbox, delivery and analytics state and rotates the analytics session id, so
	 * later events carry a new one. It does not remove the session token; revoked does that first.
	 */
	static synchronized void clear(Context context) throws Exception {
		WorkManager.getInstance(context).cancelUniqueWork("iran-inbox-sync");
		WorkManager.getInstance(context).cancelUniqueWork("iran-inbox-now");
		SecureStore.set(context, "analytics_session", UUID.randomUUID().toString());
		SecureStore.set(context, "inbox", null);
		SecureStore.set(context, "delivered", null);
		SecureStore.set(context, "event_queue", null);
		NotificationManagerCompat.from(context).cancelAll();
	}
	/**
	 * Each event needs a string "id", because flush matches accepted ids with getString. For
	 * example, with 600 fresh stored events the loop starts at index 101 and keeps 499, and adding
	 * the new event makes 500.
	 */
	static synchronized void enqueue(Context context, JSONObject event) throws Exception {
		String raw = SecureStore.get(context, "event_queue");
		JSONArray queue = raw == null ? new JSONArray() : new JSONArray(raw);
		JSONArray filtered = new JSONArray();
		// Stored events without queued_at read as 0 and are dropped here.
		long retention = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
		// Keep only the newest 499 events that are at most a week old
		for (int index = Math.max(0, queue.length() - 499); index < queue.length(); index++) {
			JSONObject stored = queue.getJSONObject(index);
			if (stored.optLong("queued_at") >= retention) filtered.put(stored);
		}
		event.put("session_id", analyticsSession(context)).put("app_version_code", BuildConfig.VERSION_CODE)
			.put("distribution_channel", BuildConfig.DISTRIBUTION).put("queued_at", System.currentTimeMillis());
		filtered.put(event);
		SecureStore.set(context, "event_queue", filtered.toString());
	}
	/**
	 * Copies at most the first 50 events under the lock and sends them outside it, so enqueue is
	 * not blocked during the network call. Afterwards it re-reads the queue and removes only the
	 * accepted ids, so events added during the send are kept.
	 */
	static void flush(Context context, String session) throws Exception {
		JSONArray batch = new JSONArray();
		synchronized (AppSyncWorker.class) {
			String raw = SecureStore.get(context, "event_queue");
			if (raw == null) return;
			JSONArray queue = new JSONArray(raw);
			if (queue.length() == 0) return;
			for (int index = 0; index < Math.min(50, queue.length()); index++) {
				// The parsed copy lets queued_at be stripped from the payload while the stored
				// queue stays untouched.
				JSONObject event = new JSONObject(queue.getJSONObject(index).toString());
				event.remove("queued_at");
				batch.put(event);
			}
		}
		JSONObject response = request(context, "analytics/events", new JSONObject()
			.put("schema_version", 1).put("installation_id", SecureStore.get(context, "installation"))
			.put("session_id", analyticsSession(context)).put("distribution_channel", BuildConfig.DISTRIBUTION)
			.put("app_version_code", BuildConfig.VERSION_CODE).put("events", batch), session);
		Set<String> accepted = new HashSet<>();
		// A response without an "accepted" array throws here, and doWork then retries.
		JSONArray ids = response.getJSONArray("accepted");
		for (int index = 0; index < ids.length(); index++) accepted.add(ids.getString(index));
		synchronized (AppSyncWorker.class) {
			// If the session changed or was cleared during the send, the result is discarded.
			// Objects.equals also treats two nulls as a match, so an unauthenticated flush still
			// prunes the queue.
			if (!Objects.equals(session, SecureStore.get(context, "session"))) return;
			String raw = SecureStore.get(context, "event_queue");
			if (raw == null) return;
			JSONArray queue = new JSONArray(raw);
			JSONArray remaining = new JSONArray();
			for (int index = 0; index < queue.length(); index++) {
				if (!accepted.contains(queue.getJSONObject(index).getString("id"))) remaining.put(queue.getJSONObject(index));
			}
			SecureStore.set(context, "event_queue", remaining.toString());
		}
	}
	static String analyticsSession(Context context) throws Exception {
		String key = SecureStore.get(context, "analytics_session");
		if (key == null) { key = UUID.randomUUID().toString(); SecureStore.set(context, "analytics_session", key); }
		return key;
	}
	/**
	 * The inbox is stored only while the given session is still current, and notifications are
	 * considered only when the inbox enables them.
	 */
	static synchronized void saveInbox(Context context, String session, JSONObject inbox) throws Exception {
		if (!Objects.equals(session, SecureStore.get(context, "session"))) return;
		SecureStore.set(context, "inbox", inbox.toString());
		if (!inbox.optBoolean("local_notifications_enabled", false)) return;
		String rawDelivered = SecureStore.get(context, "delivered");
		JSONArray oldDelivered = rawDelivered == null ? new JSONArray() : new JSONArray(rawDelivered);
		Set<String> delivered = new LinkedHashSet<>();
		for (int index = 0; index < oldDelivered.length(); index++) delivered.add(oldDelivered.getString(index));
		JSONArray results = inbox.getJSONArray("results");
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("iran-account", "اعلان\u200cهای نهنگ", NotificationManager.IMPORTANCE_DEFAULT));
		boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
		boolean newUnreadNotification = false;
		for (int index = results.length() - 1; index >= 0; index--) {
			JSONObject notification = results.getJSONObject(index);
			String id = notification.getString("id");
			// An id counts as new only if it was never recorded and "read" is not true. Ids are
			// recorded even when no alert is shown, so a suppressed alert is not raised on a later
			// run.
			if (!delivered.contains(id) && !notification.optBoolean("read")) newUnreadNotification = true;
			delivered.add(id);
		}
		SharedPreferences preferences = context.getSharedPreferences("whale.notifications", Context.MODE_PRIVATE);
		long lastShown = preferences.getLong("last", 0);
		// The default gap is 21600 seconds, which is 6 hours, converted to milliseconds. lastShown
		// starts at 0, so the first eligible alert passes. Nothing is shown while the app is in
		// the foreground.
		if (newUnreadNotification && allowed && !AppServicesPlugin.foreground && System.currentTimeMillis() - lastShown >= inbox.optLong("local_min_gap_seconds", 21600) * 1000) {
			preferences.edit().putLong("last", System.currentTimeMillis()).apply();
			// The fixed request code and notification id 420 make each alert replace the previous
			// one, and FLAG_UPDATE_CURRENT reuses the same PendingIntent.
			PendingIntent destination = PendingIntent.getActivity(context, 420, new Intent(context, MainActivity.class)
				.setAction(Intent.ACTION_VIEW).setData(Uri.parse("whale://notifications")),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			manager.notify(420, new NotificationCompat.Builder(context, "iran-account").setSmallIcon(R.drawable.whale_mark)
				.setContentTitle("دستیار نهنگ").setContentText("اعلان تازه\u200cای دارید")
				.setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setContentIntent(destination).setAutoCancel(true).build());
		}
		// Remember only the newest 1000 delivered ids
		JSONArray retained = new JSONArray();
		List<String> sequence = new ArrayList<>(delivered);
		// Ids keep their first-insertion order. For example, 1200 ids start at index 200, so the
		// 200 earliest-recorded ids are dropped.
		for (int index = Math.max(0, sequence.size() - 1000); index < sequence.size(); index++) retained.put(sequence.get(index));
		SecureStore.set(context, "delivered", retained.toString());
	}
	/**
	 * Acts only when the rejected token is still the stored one, so a 401 for an older token does
	 * not log out a newer session.
	 */
	static synchronized void revoked(Context context, String session) throws Exception {
		if (session != null && Objects.equals(session, SecureStore.get(context, "session"))) { SecureStore.set(context, "session", null); clear(context); }
	}
	/**
	 * A failed store read fails the work. Inbox errors other than 401 are ignored so the flush
	 * still runs, and flush errors other than 401 request a retry.
	 */
	@NonNull @Override public Result doWork() {
		Context context = getApplicationContext();
		String session;
		try { session = SecureStore.get(context, "session"); }
		catch (Exception ignoredStoreFailure) { return Result.failure(); }
		if (session != null) try { saveInbox(context, session, request(context, "notifications", null, session)); }
		catch (Unauthorized ignored) { try { revoked(context, session); } catch (Exception cleanupFailure) {} return Result.failure(); }
		catch (Exception ignoredBackgroundFailure) {}
		try { flush(context, session); } catch (Unauthorized ignored) { try { revoked(context, session); } catch (Exception cleanupFailure) {} return Result.failure(); }
		catch (Exception ignoredBackgroundFailure) { return Result.retry(); }
		return Result.success();
	}
	/**
	 * Because this is an IOException, each catch for it must come before the general Exception
	 * catch, as it does in doWork.
	 */
	static class Unauthorized extends IOException {}
}
