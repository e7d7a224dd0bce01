/*
 * Downloads, checks and hands off a directly distributed update APK. download reads a release
 * policy from SecureStore, fetches the file into the cache with resume support, and renames the
 * partial file to release.apk only after validate passes. installer validates that file again
 * before building an install intent. validate ties the file to the policy's size and SHA-256, to a
 * single APK signer whose certificate matches both the policy and the running app, and to a
 * "direct" distribution meta-data flag. A static flag lets another thread cancel a running
 * download.
 */
package ir.vallatix.ai;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongConsumer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

final class DirectUpdate {

    /**
     * Redirects are off, so a transfer can never leave the host that download checked. The call
     * timeout bounds a whole transfer at ten minutes, while the read timeout limits each stall to
     * 20 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.MINUTES)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    /**
     * Shared by every download: cancel sets it, and download clears it once its URL checks pass,
     * so a cancel issued before that reset has no effect.
     */
    private static final AtomicBoolean cancelled = new AtomicBoolean();

    private static File file(Context context) {
        // Fixed target cache/updates/release.apk; download derives its .part and .meta siblings
        // from this path.
        return new File(new File(context.getCacheDir(), "updates"), "release.apk");
    }

    private static JSONObject policy(Context context) throws Exception {
        // The stored policy is JSON and must declare channel "direct", otherwise SecurityException
        // is thrown.
        JSONObject policy = new JSONObject(SecureStore.get(context, "release_policy_direct_18"));

        if (!"direct".equals(policy.getString("channel"))) throw new SecurityException();

        return policy;
    }

    static void cancel() {
        cancelled.set(true);
    }

    /**
     * Lower-case hex with two digits per byte, so a result is always 64 characters long.
     */
    static String hash(byte[] value) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        final StringBuilder builder = new StringBuilder();

        for (byte item : digest) builder.append(String.format(Locale.ROOT, "%02x", item & 255));

        return builder.toString();
    }

    /**
     * Every check throws rather than returning false, so callers treat any exception as rejection.
     * The file is hashed in 64 KiB blocks, so a large APK is never held in memory whole.
     */
    static void validate(Context context, File file, JSONObject policy) throws Exception {
        // The size must equal the policy's and lie between 1 byte and 200 MiB (209,715,200 bytes).
        if (file.length() != policy.getLong("size") || file.length() > 200L * 1024L * 1024L || file.length() < 1L) {
            throw new SecurityException();
        }

        final MessageDigest digest = MessageDigest.getInstance("SHA-256");

        try (InputStream input = new FileInputStream(file)) {
            final byte[] buffer = new byte[65_536];
            int count;

            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }

        final StringBuilder hash = new StringBuilder();

        for (byte item : digest.digest()) {
            hash.append(String.format(Locale.ROOT, "%02x", item & 255));
        }

        ReleaseGuards.digest(policy.getString("sha256"), hash.toString());

        // Checks the APK signature schemes that apply to the current platform version; exactly one
        // signer is accepted.
        final ApkVerifier.Result result = new ApkVerifier.Builder(file)
                .setMinCheckedPlatformVersion(Build.VERSION.SDK_INT)
                .build()
                .verify();
        if (!result.isVerified() || result.getSignerCertificates().size() != 1) throw new SecurityException();

        final X509Certificate certificate = result.getSignerCertificates().get(0);
        // This hash and the installed one are both taken over encoded certificate bytes. An update
        // must therefore carry the running app's signer and the policy's certificate_sha256, and
        // equalsIgnoreCase lets the policy use upper-case hex.
        final String publisher = hash(certificate.getEncoded());

        if (!publisher.equalsIgnoreCase(policy.getString("certificate_sha256"))) {
            throw new SecurityException();
        }

        final PackageManager manager = context.getPackageManager();
        final PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

        if (installed.signatures.length != 1 
                || !publisher.equalsIgnoreCase(hash(installed.signatures[0].toByteArray()))) {
            throw new SecurityException();
        }

        // Reads the archive's manifest meta-data. A missing applicationInfo or metaData fails the
        // same way as a wrong flag value.
        final PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_META_DATA);

        if (archive == null
                || archive.applicationInfo == null
                || archive.applicationInfo.metaData == null
                || !"direct".equals(archive.applicationInfo.metaData.getString("hunter.distribution"))) {
            throw new SecurityException();
        }

        // getLongVersionCode exists only from API 28; older devices fall back to the int field.
        final long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode()
                : archive.versionCode;

        // Passes the running and archive package names and version codes, plus the policy's
        // expected code, to ReleaseGuards.
        ReleaseGuards.identity(context.getPackageName(), archive.packageName, BuildConfig.VERSION_CODE, versionCode, policy.getLong("version_code"));
    }

    /**
     * Blocks the calling thread. progress receives byte counts, throttled during the transfer and
     * set to size on success.
     */
    static void download(Context context, LongConsumer progress) throws Exception {
        final JSONObject policy = policy(context);
        final long size = policy.getLong("size");

        // Applies validate's size bound before any network traffic.
        if (size < 1L || size > 200L * 1024L * 1024L) throw new SecurityException();

        final HttpUrl url = HttpUrl.get(policy.getString("download_url"));
        // Allowed hosts are the comma-separated BuildConfig list plus the host of one fixed URL.
        // Matching is exact, so subdomains are not covered.
        final Set<String> hosts = new HashSet<>(Arrays.asList(BuildConfig.DOWNLOAD_HOSTS.split(",")));

        hosts.add(HttpUrl.get("https://updates.example").host());

        // Only https URLs with no embedded credentials and an allowed host pass.
        if (!"https".equals(url.scheme()) 
                || !url.username().isEmpty()
                || !url.password().isEmpty()
                || !hosts.contains(url.host())) {
            throw new SecurityException();
        }

        cancelled.set(false);

        final File finalFile = file(context);
        finalFile.getParentFile().mkdirs();

        final File part = new File(finalFile.getPath() + ".part");
        final File state = new File(finalFile.getPath() + ".meta");
        final String sha256 = policy.getString("sha256");
        long offset = 0L;

        // A leftover .part is kept only if .meta holds this policy's exact sha256, so a changed
        // release never resumes onto stale bytes. Only the first 128 bytes of .meta are read.
        if (state.exists()) {
            try (FileInputStream input = new FileInputStream(state)) {
                final byte[] bytes = new byte[128];
                final int count = input.read(bytes);

                if (count < 1 || !sha256.equals(new String(bytes, 0, count, StandardCharsets.UTF_8))) {
                    part.delete();
                }
            }
        } else {
            part.delete();
        }

        // A part longer than the expected size can't be resumed.
        if (part.length() > size) part.delete();

        // Written before any bytes arrive, so the next call can resume an interrupted transfer.
        try (FileOutputStream output = new FileOutputStream(state)) {
            output.write(sha256.getBytes(StandardCharsets.UTF_8));
        }

        if (part.exists()) offset = part.length();

        // A part already at full length skips the network. A failed check discards both files, so
        // the next call starts over.
        if (offset == size) {
            try {
                validate(context, part, policy);
                if (finalFile.exists()) finalFile.delete();
                if (!part.renameTo(finalFile)) throw new IOException();
                state.delete();
                progress.accept(size);
            } catch (Exception error) {
                part.delete();
                state.delete();
                throw error;
            }

            return;
        }

        final Request.Builder request = new Request.Builder().url(url);
        // For example, with 1,000 bytes on disk the request asks for bytes=1000-.
        if (offset > 0L) request.header("Range", "bytes=" + offset + "-");

        try (Response response = HTTP.newCall(request.build()).execute()) {
            // A server that ignores Range and answers 200 is also accepted. In that case offset is
            // reset and the part is overwritten rather than appended.
            final boolean resumed = offset > 0L && response.code() == 206;

            try (ResponseBody body = response.body()) {
                if (body == null || (!resumed && response.code() != 200)) throw new IOException();

                if (resumed) {
                    // With offset 1000 and size 5000 the header must read exactly bytes
                    // 1000-4999/5000. A missing header becomes "null" and fails.
                    final String range = "bytes " + offset + "-" + (size - 1L) + "/" + size;

                    if (!String.valueOf(response.header("Content-Range")).equals(range)) throw new SecurityException();
                }

                if (!resumed) offset = 0L;

                long contentLength = body.contentLength();
                // An unknown length (-1) is allowed, because the loop below still enforces size.
                if (contentLength != -1L && contentLength != size - offset) throw new SecurityException();

                try (InputStream input = body.byteStream();
                        OutputStream output = new FileOutputStream(part, resumed)) {
                    final byte[] buffer = new byte[65_536];
                    long reported = offset;
                    int count;

                    while ((count = input.read(buffer)) != -1) {
                        // cancel() or a thread interrupt aborts between reads.
                        if (cancelled.get() || Thread.currentThread().isInterrupted()) throw new IOException();

                        offset += count;
                        if (offset > size) throw new SecurityException();

                        output.write(buffer, 0, count);

                        // Reports once more than 256 KiB have arrived since the last report. With
                        // full 64 KiB reads that is every fifth read, since four reads make
                        // exactly 262,144 bytes.
                        if (offset - reported > 256L * 1024L) {
                            progress.accept(offset);
                            reported = offset;
                        }
                    }
                }

                // Only a fully validated part replaces release.apk.
                validate(context, part, policy);
                if (finalFile.exists() && !finalFile.delete()) throw new IOException();
                if (!part.renameTo(finalFile)) throw new IOException();
                state.delete();
                progress.accept(size);
            }
        } catch (Exception error) {
            // Network and I/O errors keep the part and .meta for a later resume, while a failed
            // check or a cancel discards them. Any existing release.apk is deleted on every
            // failure.
            if (error instanceof SecurityException || cancelled.get()) {
                part.delete();
                state.delete();
            }

            finalFile.delete();
            throw error;
        }
    }

    /**
     * Re-runs validate on the cached file against the current policy, so a file or policy changed
     * since download is rejected. On API 26+ the app must also be allowed to request installs,
     * otherwise the SecurityException carries install_permission_required.
     */
    static Intent installer(Context context) throws Exception {
        final File file = file(context);
        validate(context, file, policy(context));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !context.getPackageManager().canRequestPackageInstalls()) {
            throw new SecurityException("install_permission_required");
        }

        // Exposes the cache file under the authority formed from the package name plus
        // .fileprovider. The read-grant flag lets the installer open the content URI.
        final Uri uri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                file
        );

        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
