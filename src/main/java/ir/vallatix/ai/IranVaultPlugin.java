package ir.vallatix.ai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypted key-value store for allowlisted names, using an Android Keystore AES-GCM key. It also
 * runs a one-shot SMS Retriever OTP listener.
 */
@CapacitorPlugin(name = "IranVault")
public class IranVaultPlugin extends Plugin {

    private static final String ALIAS = "whale.session.v1";
    /**
     * Any name outside this set makes the call reject.
     */
    private static final Set<String> KEYS = new HashSet<>(Arrays.asList("session", "pending", "installation", "payment", "oauth", "returnConversation", "referral", "checkoutContext", "onboardingDraft"));

    private BroadcastReceiver receiver;
    private boolean listening;

    private String key(PluginCall call) {
        final String value = call.getString("key", "");

        if (!KEYS.contains(value)) throw new IllegalArgumentException();

        return value;
    }

    /**
     * The key is created on first use and stays in the Keystore.
     */
    private SecretKey secret() throws Exception {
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

    private SharedPreferences storage() {
        return getContext().getSharedPreferences("whale.encrypted", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void get(PluginCall call) {
        try {
            final String name = key(call);
            // A missing entry resolves with an empty object that has no "value".
            final String payload = storage().getString(name, null);
            final JSObject result = new JSObject();

            if (payload != null) {
                // The payload is base64(IV):base64(ciphertext with tag). A malformed payload or a
                // failed tag makes the call reject.
                final String[] parts = payload.split(":", 2);
                final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

                cipher.init(Cipher.DECRYPT_MODE, secret(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
                // The entry name is authenticated data, so a payload copied under another name
                // fails to decrypt.
                cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
                result.put("value", new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
            }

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
            // Length counts UTF-16 chars: 100,000 for onboardingDraft and 4,096 for the others.
            final int limit = name.equals("onboardingDraft") ? 100_000 : 4_096;

            if (value == null || value.length() > limit) throw new IllegalArgumentException();

            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed. The Keystore picks a fresh random one, which is read back with
            // getIV().
            cipher.init(Cipher.ENCRYPT_MODE, secret());
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));

            final String payload = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":"
                    + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

            // commit() is synchronous, so a failed write rejects instead of being lost.
            if (!storage().edit().putString(name, payload).commit()) throw new IllegalStateException();

            call.resolve();
        } catch (Exception error) {
            call.reject("secure_storage_unavailable");
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        try {
            if (!storage().edit().remove(key(call)).commit()) throw new IllegalStateException();

            call.resolve();
        } catch (Exception error) {
            call.reject("secure_storage_unavailable");
        }
    }

    /**
     * Listens for one SMS and emits "otp" only when it holds exactly one code. The call resolves
     * even if listening cannot start.
     */
    @PluginMethod
    public void startOtp(PluginCall call) {
        stop();
        listening = true;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops broadcasts that arrive after stop(), or that reach a receiver replaced by
                // a later startOtp.
                if (!listening
                        || receiver != this
                        || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;

                final Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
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

                stop();
            }
        };

        try {
            // Exported because Play services sends the broadcast. SEND_PERMISSION limits who can
            // send it.
            ContextCompat.registerReceiver(
                    getContext(),
                    receiver,
                    new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    SmsRetriever.SEND_PERMISSION,
                    null,
                    ContextCompat.RECEIVER_EXPORTED
            );

            final BroadcastReceiver current = receiver;

            SmsRetriever.getClient(getContext())
                    .startSmsRetriever()
                    .addOnSuccessListener(result -> call.resolve())
                    .addOnFailureListener(error -> {
                        // A failure from an older session must not stop a newer session's
                        // receiver.
                        if (receiver == current) stop();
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

    /**
     * Can be called repeatedly. Unregister errors are ignored.
     */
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
        stop();
    }
}
