/*
 * Calls the billing and app-services plugins through the web-layer stub and checks the replies
 * that come back without any backend. MarketBilling refuses purchase and update but answers
 * restore and products with empty lists. AppServices reports fixed build info, checks replay names
 * and ids, stores analytics consent, and rejects review requests. Its notification request is
 * resolved only after the test answers the permission prompt by hand.
 */
package ir.vallatix.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.WebLayer;

/** The plugin calls that need no server. */
@RunWith(RobolectricTestRunner.class)
public class LocalCallsTest {
    private MainActivity app;

    @Before
    public void start() {
        app = WebLayer.start();
    }

    private JSONObject call(String plugin, String method, String options) throws Exception {
        // Options come as JSON text and are parsed before posting; the whole reply object is
        // returned.
        return WebLayer.call(app, plugin, method, new JSONObject(options));
    }

    private static String error(JSONObject reply) throws Exception {
        // Reads the message of a failed reply; this throws if the reply has no error object.
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void storeBillingIsNotOffered() throws Exception {
        assertEquals("store_billing_unavailable", error(call("MarketBilling", "purchase", "{}")));
        // restore and products succeed with empty arrays, while purchase and update fail.
        assertEquals(0, call("MarketBilling", "restore", "{}").getJSONObject("data").getJSONArray("purchases").length());
        assertEquals(0, call("MarketBilling", "products", "{}").getJSONObject("data").getJSONArray("products").length());
        assertEquals("use_verified_direct_update", error(call("MarketBilling", "update", "{}")));
    }

    @Test
    public void infoTellsTheBuild() throws Exception {
        final JSONObject info = call("AppServices", "info", "{}").getJSONObject("data");

        assertEquals("direct", info.getString("channel"));
        // The build info is fixed for this build: version code 18, name 0.10.0, protocol 1 and the
        // example API origin.
        assertEquals(18, info.getInt("versionCode"));
        assertEquals("0.10.0", info.getString("versionName"));
        assertEquals(1, info.getInt("protocol"));
        assertEquals("https://app-backend.example", info.getString("apiOrigin"));
        // Compared as JSON text, so the order of the capabilities matters too.
        assertEquals("[\"secure_storage\",\"notifications\",\"direct_update\"]", info.getJSONArray("capabilities").toString());
    }

    @Test
    public void replayTakesAllowlistedNamesAndLowercaseIds() throws Exception {
        assertTrue(call("AppServices", "replayEvent", "{\"name\":\"home_ready\"}").getBoolean("success"));
        // The replay allowlist differs from the one used for events: home_ready passes here but is
        // refused by the event call, while app_first_open is refused here.
        assertEquals("invalid_event", error(call("AppServices", "replayEvent", "{\"name\":\"app_first_open\"}")));
        // A missing id is accepted; a given id must be a full lowercase UUID, so uppercase or
        // truncated forms fail.
        assertTrue(call("AppServices", "replayIdentity", "{}").getBoolean("success"));
        assertTrue(call("AppServices", "replayIdentity", "{\"id\":\"0f8fad5b-d9cb-469f-a165-70867728950e\"}").getBoolean("success"));
        assertEquals("invalid_identity", error(call("AppServices", "replayIdentity", "{\"id\":\"0F8FAD5B-D9CB-469F-A165-70867728950E\"}")));
        assertEquals("invalid_identity", error(call("AppServices", "replayIdentity", "{\"id\":\"0f8fad5b\"}")));
    }

    @Test
    public void consentIsStoredAndStatusFollowsIt() throws Exception {
        // Before any consent call, replay is allowed.
        assertTrue(call("AppServices", "analyticsStatus", "{}").getJSONObject("data").getBoolean("replay_allowed"));
        // Granting consent answers enabled false, yet it stores firebase_granted as true in the
        // vallatix.replay prefs.
        assertFalse(call("AppServices", "analyticsConsent", "{\"granted\":true}").getJSONObject("data").getBoolean("enabled"));
        assertTrue(app.getSharedPreferences("vallatix.replay", 0).getBoolean("firebase_granted", false));
        call("AppServices", "analyticsConsent", "{\"granted\":false}");
        assertFalse(call("AppServices", "analyticsStatus", "{}").getJSONObject("data").getBoolean("replay_allowed"));
    }

    private boolean requestNotifications(int answer) throws Exception {
        WebLayer.post(app, "{\"callbackId\":\"notifications\",\"pluginId\":\"AppServices\",\"methodName\":\"requestNotifications\",\"options\":{}}");
        // A half-second wait on an id that no reply uses, giving the posted call time to ask for
        // the permission before the request is read back.
        WebLayer.replies("none", 1, 500);
        final ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The grant is also applied to the app, so a later permission check agrees with the result
        // passed in next.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
        // The pending call resolves only after onRequestPermissionsResult, with granted matching
        // the answer given.
        return WebLayer.replies("notifications", 1, 5_000).get(0).getJSONObject("data").getBoolean("granted");
    }

    @Test
    public void grantedNotificationPermissionResolvesGranted() throws Exception {
        assertTrue(requestNotifications(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void deniedNotificationPermissionResolvesNotGranted() throws Exception {
        assertFalse(requestNotifications(PackageManager.PERMISSION_DENIED));
    }

    @Test
    public void reviewIsUnavailable() throws Exception {
        // requestReview is always rejected with review_unavailable.
        assertEquals("review_unavailable", error(call("AppServices", "requestReview", "{}")));
    }
}
