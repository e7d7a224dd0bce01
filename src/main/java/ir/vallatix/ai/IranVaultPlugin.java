/*
 * Capacitor plugin that gives the web layer a fixed set of secure-storage keys and a one-shot SMS
 * one-time-code listener. get, set and remove check the key against an allow list and delegate to
 * SecureStore, and any failure rejects with one generic code. startOtp registers a receiver for
 * SMS Retriever broadcasts and starts the retriever. A received message is parsed by OtpCode and
 * emitted as an "otp" event, and then the receiver is removed. stop() is the single teardown path,
 * shared by the OTP methods and plugin destruction.
 */
package ir.vallatix.ai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

@CapacitorPlugin(name = "IranVault")
public class IranVaultPlugin extends Plugin {

    /**
     * Keystore alias of the AES key that secret() creates on first use.
     */
    private static final String ALIAS = "whale.session.v1";
    /**
     * Only these names can be read or written. Any other key, including a missing one (read as
     * empty), fails the call.
     */
    private static final Set<String> KEYS = new HashSet<>(Arrays.asList("session", "pending", "installation", "payment", "oauth", "returnConversation", "referral", "checkoutContext", "onboardingDraft"));

    private BroadcastReceiver receiver;
    /**
     * Cleared by stop(), so a broadcast still arriving after teardown is ignored.
     */
    private boolean listening;

    private String key(PluginCall call) {
        final String value = call.getString("key", "");

        if (!KEYS.contains(value)) throw new IllegalArgumentException();

        return value;
    }

    /**
     * Synchronized so two first-time callers can't both generate a key under the alias. Later
     * calls load the existing AES-GCM key (no padding) from AndroidKeyStore.
     */
    static synchronized SecretKey secret() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if (!keyStore.containsAlias(ALIAS)) {
            final KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
            );

            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());

            generator.generateKey();
        }

        return (SecretKey) keyStore.getKey(ALIAS, null);
    }

    @PluginMethod
    public void get(PluginCall call) {
        try {
            // A missing entry resolves with an empty object that has no "value". A malformed
            // payload or a failed tag makes the call reject.
            final String value = SecureStore.get(getContext(), key(call));
            final JSObject result = new JSObject();

            if (value != null) result.put("value", value);

            call.resolve(result);
        } catch (Exception error) {
            call.reject("secure_storage_unavailable");
        }
    }

    @PluginMethod
    public void set(PluginCall call) {
        try {
            final String name = key(call);
            final String value = call.getString("value");
            // onboardingDraft may hold up to 100,000 characters and every other key 4,096. For
            // example, a 5,000-character session value is rejected.
            final int limit = name.equals("onboardingDraft") ? 100_000 : 4_096;

            if (value == null || value.length() > limit) throw new IllegalArgumentException();

            SecureStore.set(getContext(), name, value);
            call.resolve();
        } catch (Exception error) {
            call.reject("secure_storage_unavailable");
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        try {
            // Removal is a set with a null value.
            SecureStore.set(getContext(), key(call), null);

            call.resolve();
        } catch (Exception error) {
            call.reject("secure_storage_unavailable");
        }
    }

    @PluginMethod
    public void startOtp(PluginCall call) {
        // Any earlier listener is stopped first, so at most one receiver is registered at a time.
        stop();
        listening = true;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // receiver != this drops broadcasts that reach a receiver already replaced by a
                // later startOtp.
                if (!listening
                        || receiver != this
                        || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;

                final Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
                // A timeout or other non-success status ends listening without an event.
                if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
                    stop();
                    return;
                }

                final String code = OtpCode.extract(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
                if (code != null) {
                    final JSObject event = new JSObject();
                    event.put("code", code);
                    notifyListeners("otp", event);
                }

                // One message ends listening, whether or not it held a code.
                stop();
            }
        };

        try {
            // Only senders holding the SMS Retriever send permission can deliver. The receiver is
            // exported because the broadcast comes from Google Play services, outside the app.
            ContextCompat.registerReceiver(
                    getContext(),
                    receiver,
                    new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    SmsRetriever.SEND_PERMISSION,
                    null,
                    ContextCompat.RECEIVER_EXPORTED
            );

            // Captured so a late failure from this call can't stop a receiver registered by a
            // newer call.
            final BroadcastReceiver current = receiver;

            SmsRetriever.getClient(getContext())
                    .startSmsRetriever()
                    .addOnSuccessListener(result -> call.resolve())
                    .addOnFailureListener(error -> {
                        if (receiver == current) stop();
                        // The call resolves on failure as well, so the web layer sees a failure
                        // only as a missing otp event.
                        call.resolve();
                    });
        } catch (Exception error) {
            stop();
            call.resolve();
        }
    }

    @PluginMethod
    public void stopOtp(PluginCall call) {
        stop();
        call.resolve();
    }

    private void stop() {
        listening = false;

        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (Exception ignored) {
                // Unregister failures are ignored.
            }

            receiver = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters on plugin teardown so the receiver doesn't outlive the plugin.
        stop();
    }
}
