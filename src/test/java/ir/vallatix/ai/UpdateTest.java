/*
 * Tests the app's direct-update path by sending bridge calls to the AppServices plugin and
 * checking the files it leaves under the cache's updates folder. The stubbed backend serves the
 * release and its policy, and tests can change how that backend behaves between calls. The set-up
 * step starts the app and reads the policy, which the tests then copy and change. The tests cover
 * checked and resumed downloads, refused URLs and APKs, cancelling a download, the
 * install-permission flow, and cleanup after a version change.
 */
package ir.vallatix.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;
import stubs.Release;
import stubs.WebLayer;

/** Verified direct update: policy, downloadUpdate, cancelUpdate, installUpdate. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private MainActivity app;
    /**
     * The policy data from the backend stub. Tests change copies of it, so this original stays the
     * baseline.
     */
    private JSONObject policy;
    private File updates;

    @Before
    public void start() throws Exception {
        app = WebLayer.start();
        policy = call("policy").getJSONObject("data");
        updates = new File(app.getCacheDir(), "updates");
    }

    /**
     * Posts with empty options and returns the whole reply, which holds success and either data or
     * error. WebLayer.call waits up to 20 s and fails if no reply comes.
     */
    private JSONObject call(String method) throws Exception {
        return WebLayer.call(app, "AppServices", method, new JSONObject());
    }

    private byte[] published() throws Exception {
        return Files.readAllBytes(Backend.release.file.toPath());
    }

    /**
     * Sets up the resume state: the partial bytes, plus a .meta file holding the expected sha256
     * of the whole APK.
     */
    private void part(byte[] data) throws Exception {
        updates.mkdirs();
        Files.write(new File(updates, "release.apk.part").toPath(), data);
        Files.write(new File(updates, "release.apk.meta").toPath(), policy.getString("sha256").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces the policy the app saved under this key, so the next downloadUpdate uses the
     * changed fields.
     */
    private void policy(JSONObject changed) throws Exception {
        SecureStore.set(app, "release_policy_direct_18", changed.toString());
    }

    @Test
    public void downloadIsVerifiedAndReportsProgress() throws Exception {
        // Registers a downloadProgress listener under callbackId "progress", so the progress
        // events come back as replies with that id.
        WebLayer.post(app, "{\"callbackId\":\"progress\",\"pluginId\":\"AppServices\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"downloadProgress\"}}");

        assertTrue(call("downloadUpdate").getBoolean("success"));
        assertEquals(published().length, WebLayer.replies("progress", 1, 1_000).get(0).getJSONObject("data").getLong("bytes"));
        assertArrayEquals(published(), Files.readAllBytes(new File(updates, "release.apk").toPath()));
        assertFalse(new File(updates, "release.apk.part").exists());
    }

    @Test
    public void partFileResumesOn206AndRestartsOn200() throws Exception {
        // The first half of the APK. With ranges on by default, the backend answers 206 from byte
        // half.length, so the resumed file is the whole APK.
        final byte[] half = Arrays.copyOf(published(), published().length / 2);
        part(half);
        assertTrue(call("downloadUpdate").getBoolean("success"));

        // Zeroed bytes plus the served second half give the wrong hash, so the download fails
        // verification and the part file is deleted.
        Arrays.fill(half, (byte) 0);
        part(half);
        assertEquals("update_verification_failed", call("downloadUpdate").getJSONObject("error").getString("message"));
        assertFalse(new File(updates, "release.apk.part").exists());

        part(half);
        // The backend now answers 200 with the whole body, so the zeroed part must be discarded
        // and the download started again. The exact bytes at the end prove that this happened.
        Backend.ranges = false;
        assertTrue(call("downloadUpdate").getBoolean("success"));
        assertArrayEquals(published(), Files.readAllBytes(new File(updates, "release.apk").toPath()));
    }

    @Test
    public void downloadsOutsideTheAllowedHostAreRefused() throws Exception {
        // A different host, plain http, and a URL with a user part before the allowed host.
        for (String url : new String[] {"https://mirror.example/release.apk", "http://updates.example/releases/release.apk", "https://user@updates.example/releases/release.apk"}) {
            policy(new JSONObject(policy.toString()).put("download_url", url));
            assertEquals("update_verification_failed", call("downloadUpdate").getJSONObject("error").getString("message"));
        }
        // The same hash with its first two hex digits changed to 00, so the downloaded APK no
        // longer matches.
        policy(new JSONObject(policy.toString()).put("sha256", "00" + policy.getString("sha256").substring(2)));
        assertEquals("update_verification_failed", call("downloadUpdate").getJSONObject("error").getString("message"));
        assertFalse(new File(updates, "release.apk").exists() || new File(updates, "release.apk.part").exists());
    }

    /**
     * Builds a policy that fits the release exactly in size, hash and signer, then applies the
     * changes. Any refusal therefore comes from the changed fields or the APK's own manifest.
     * fail() throws AssertionError, which this catch does not catch.
     */
    private void refused(Release release, JSONObject changes) throws Exception {
        final JSONObject expected = new JSONObject(policy.toString()).put("size", release.file.length())
                .put("sha256", DirectUpdate.hash(Files.readAllBytes(release.file.toPath())))
                .put("certificate_sha256", DirectUpdate.hash(release.signer.certificate().getEncoded()));
        for (String key : changes.keySet()) expected.put(key, changes.get(key));
        try {
            DirectUpdate.validate(app, release.file, expected);
            fail();
        } catch (SecurityException expectedRefusal) {
            // refused
        }
    }

    @Test
    public void validateRefusesWhatIsNotThisAppsNextRelease() throws Exception {
        // The published release passes against the backend's policy.
        DirectUpdate.validate(app, Backend.release.file, policy);

        refused(Backend.release, new JSONObject().put("size", Backend.release.file.length() + 1));
        refused(Backend.release, new JSONObject().put("sha256", DirectUpdate.hash(new byte[0])));
        refused(Backend.release, new JSONObject().put("certificate_sha256", DirectUpdate.hash(new byte[1])));
        // Refused because the APK is signed with a new key that is not the publisher's.
        refused(Release.build("ir.vallatix.ai", 19, "direct", new HeldCertificate.Builder().rsa2048().build()), new JSONObject());
        // Refused because of the distribution meta-data alone.
        refused(Release.build("ir.vallatix.ai", 19, "bazaar", Release.PUBLISHER), new JSONObject());
        refused(Release.build("ir.vallatix.other", 19, "direct", Release.PUBLISHER), new JSONObject());
        // Version 18 is refused even though the policy also names 18.
        refused(Release.build("ir.vallatix.ai", 18, "direct", Release.PUBLISHER), new JSONObject().put("version_code", 18));
        // Version 20 against a policy copy that still holds the published version code.
        refused(Release.build("ir.vallatix.ai", 20, "direct", Release.PUBLISHER), new JSONObject());
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePart() throws Exception {
        // 100 ms per KiB keeps the download running long enough to cancel it. post does not wait
        // for the reply.
        Backend.slowness = 100;
        WebLayer.post(app, "{\"callbackId\":\"download\",\"pluginId\":\"AppServices\",\"methodName\":\"downloadUpdate\",\"options\":{}}");
        assertTrue(Await.until(() -> new File(updates, "release.apk.part").length() > 0));

        assertTrue(call("cancelUpdate").getBoolean("success"));
        // The pending download then replies with success false.
        assertFalse(WebLayer.replies("download", 1, 20_000).get(0).getBoolean("success"));
        assertFalse(new File(updates, "release.apk.part").exists());
    }

    @Test
    public void installAsksForThePermissionThenStartsTheInstaller() throws Exception {
        call("downloadUpdate");
        WebLayer.post(app, "{\"callbackId\":\"install\",\"pluginId\":\"AppServices\",\"methodName\":\"installUpdate\",\"options\":{}}");
        // Idles the looper briefly so the permission screen can start; any reply is ignored here.
        WebLayer.replies("install", 1, 500);
        final Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ir.vallatix.ai", settings.getDataString());
        // Cancelling the settings screen makes the pending install call fail.
        shadowOf(app).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("install_permission_required", WebLayer.replies("install", 1, 5_000).get(0).getJSONObject("error").getString("message"));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("installUpdate").getBoolean("success"));
        final Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://ir.vallatix.ai.fileprovider/updates/release.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Masks out the other flags, so only the read-grant bit is checked.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void loadAfterAVersionChangeRemovesUpdateFiles() throws Exception {
        call("downloadUpdate");
        // Sets the installed version to 17 before the next start.
        SecureStore.set(app, "installed_version", "17");

        // A second start in the same test, which shares the cache directory and SecureStore with
        // the first.
        final MainActivity next = WebLayer.start();
        assertTrue(Await.until(() -> !new File(next.getCacheDir(), "updates/release.apk").exists()));
        // The queue is stored as text, so the check looks for the event name in quotes.
        assertTrue(SecureStore.get(next, "event_queue").contains("\"app_update_completed\""));
    }
}
