package ir.vallatix.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlayServices;
import stubs.WebLayer;

@RunWith(RobolectricTestRunner.class)
public class IranVaultTest {
    private MainActivity app;

    @Before
    public void start() {
        app = WebLayer.start();
    }

    private JSONObject vault(String method, String key, String value) throws Exception {
        // putOpt leaves out a null value, so get and remove calls carry only the key.
        return WebLayer.call(app, "IranVault", method, new JSONObject().put("key", key).putOpt("value", value));
    }

    private String listenForOtp() throws Exception {
        // addListener is posted without waiting because it sends nothing back at once; later otp
        // events arrive under this same callback id, which is what the method returns.
        WebLayer.post(app, "{\"callbackId\":\"otp\",\"pluginId\":\"IranVault\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"otp\"}}");
        assertTrue(WebLayer.call(app, "IranVault", "startOtp", new JSONObject()).getBoolean("success"));
        return "otp";
    }

    @Test
    public void storedValueComesBackAndRemoveDropsIt() throws Exception {
        assertTrue(vault("set", "session", "token-1").getBoolean("success"));
        assertEquals("token-1", vault("get", "session", null).getJSONObject("data").getString("value"));
        // Reading through SecureStore directly shows that the plugin writes to the same prefs and
        // key that the app's own code reads.
        assertEquals("token-1", SecureStore.get(app, "session"));
        assertTrue(vault("remove", "session", null).getBoolean("success"));
        assertFalse(vault("get", "session", null).getJSONObject("data").has("value"));
    }

    @Test
    public void keysAndLengthsOutsideTheRulesReject() throws Exception {
        // "token" is not an accepted key, and both set and get report it as
        // secure_storage_unavailable.
        assertEquals("secure_storage_unavailable", vault("set", "token", "x").getJSONObject("error").getString("message"));
        assertEquals("secure_storage_unavailable", vault("get", "token", null).getJSONObject("error").getString("message"));
        // The plugin refuses a null value, whereas SecureStore.set treats null as a removal.
        assertFalse(vault("set", "session", null).getBoolean("success"));
        // The limit depends on the key: 4096 characters pass for session and 4097 fail, while
        // onboardingDraft allows up to 100000.
        assertTrue(vault("set", "session", "x".repeat(4_096)).getBoolean("success"));
        assertFalse(vault("set", "session", "x".repeat(4_097)).getBoolean("success"));
        assertTrue(vault("set", "onboardingDraft", "x".repeat(100_000)).getBoolean("success"));
        assertFalse(vault("set", "onboardingDraft", "x".repeat(100_001)).getBoolean("success"));
    }

    @Test
    public void payloadCopiedUnderAnotherNameFailsToDecrypt() throws Exception {
        vault("set", "session", "token-1");
        final String payload = app.getSharedPreferences("whale.encrypted", Context.MODE_PRIVATE).getString("session", null);
        // The ciphertext is copied byte for byte under "pending"; the read below fails because the
        // name is part of the authenticated data.
        app.getSharedPreferences("whale.encrypted", Context.MODE_PRIVATE).edit().putString("pending", payload).commit();

        assertEquals("secure_storage_unavailable", vault("get", "pending", null).getJSONObject("error").getString("message"));
    }

    @Test
    public void smsWithOneCodeEmitsItOnce() throws Exception {
        final String listener = listenForOtp();
        PlayServices.deliver(app, CommonStatusCodes.SUCCESS, "کد ورود: ۱۲۳۴۵۶\nFA+9qCX9VSu");
        // Per the assertions below, only the first SMS yields an event; the second, though it
        // holds one valid code, adds nothing within the wait.
        PlayServices.deliver(app, CommonStatusCodes.SUCCESS, "Code 654321");

        assertEquals("123456", WebLayer.replies(listener, 1, 5_000).get(0).getJSONObject("data").getString("code"));
        // Waits half a second for a second event and expects still only one.
        assertEquals(1, WebLayer.replies(listener, 2, 500).size());
    }

    @Test
    public void noCodeFailedStatusStopAndStaleReceiverEmitNothing() throws Exception {
        final String listener = listenForOtp();
        // An SMS with two codes is not emitted.
        PlayServices.deliver(app, CommonStatusCodes.SUCCESS, "codes 123456 and 654321");
        listenForOtp();
        // After a TIMEOUT status, the success SMS that follows without a new startOtp must not be
        // emitted either.
        PlayServices.deliver(app, CommonStatusCodes.TIMEOUT, "Code 123456");
        PlayServices.deliver(app, CommonStatusCodes.SUCCESS, "Code 123456");
        listenForOtp();
        // Takes the receiver registered at this point; the next listenForOtp replaces it, so
        // feeding it an SMS directly checks that a superseded receiver stays silent.
        final BroadcastReceiver stale = shadowOf(app.getApplication()).getRegisteredReceivers().get(0).getBroadcastReceiver();
        listenForOtp();
        stale.onReceive(app, new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 123456"));
        WebLayer.call(app, "IranVault", "stopOtp", new JSONObject());
        // After stopOtp, a delivered SMS must also produce no event.
        PlayServices.deliver(app, CommonStatusCodes.SUCCESS, "Code 123456");

        assertEquals(0, WebLayer.replies(listener, 1, 500).size());
    }

    @Test
    public void extractFindsExactlyOneSixDigitCode() {
        assertEquals("123456", OtpCode.extract("Your code: 123456"));
        // Arabic-Indic digits count as a code and come back as ASCII digits.
        assertEquals("123456", OtpCode.extract("کد: ١٢٣٤٥٦"));
        // A digit run followed directly by letters is not taken as a code, so only 987654 counts.
        assertEquals("987654", OtpCode.extract("Code 987654\n123456ABCDE"));
        assertNull(OtpCode.extract("123456 and 654321"));
        assertNull(OtpCode.extract("no code, only 12345 or 1234567"));
        // 1025 characters give null although the only code is valid, so input length is capped.
        assertNull(OtpCode.extract("123456" + " ".repeat(1_019)));
        assertNull(OtpCode.extract(null));
    }
}
