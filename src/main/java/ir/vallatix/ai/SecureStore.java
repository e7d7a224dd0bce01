package ir.vallatix.ai;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The entries that IranVault keeps, for the app's own code: the same prefs and Keystore key, so what
 * the web layer stores under "session" or "installation" is what sync, policy and the worker read.
 */
final class SecureStore {

    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("whale.encrypted", Context.MODE_PRIVATE);
    }

    /**
     * A missing entry gives null. A malformed payload or a failed tag throws.
     */
    static String get(Context context, String name) throws Exception {
        final String payload = storage(context).getString(name, null);

        if (payload == null) return null;

        // The payload is base64(IV):base64(ciphertext with tag).
        final String[] parts = payload.split(":", 2);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        cipher.init(Cipher.DECRYPT_MODE, IranVaultPlugin.secret(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        // The entry name is authenticated data, so a payload copied under another name
        // fails to decrypt.
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * A null value removes the entry.
     */
    static void set(Context context, String name, String value) throws Exception {
        final SharedPreferences.Editor editor = storage(context).edit();

        if (value == null) {
            editor.remove(name);
        } else {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed. The Keystore picks a fresh random one, which is read back with
            // getIV().
            cipher.init(Cipher.ENCRYPT_MODE, IranVaultPlugin.secret());
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));

            final String payload = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":"
                    + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

            editor.putString(name, payload);
        }

        // commit() is synchronous, so a failed write throws instead of being lost.
        if (!editor.commit()) throw new IllegalStateException();
    }
}
