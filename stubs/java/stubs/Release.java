package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import okhttp3.tls.HeldCertificate;

/**
 * A real signed release APK, made as the publisher makes one: Debian's aapt packages a minimal manifest
 * (package, version code, the hunter.distribution meta-data) and apksig signs it with a key made here.
 * install gives the app installed on the device (Robolectric's package manager) that key's certificate.
 */
public final class Release {
    public static final HeldCertificate PUBLISHER = new HeldCertificate.Builder().rsa2048().commonName("publisher").build();

    public final File file;
    public final int versionCode;
    public final HeldCertificate signer;

    private Release(File file, int versionCode, HeldCertificate signer) {
        this.file = file;
        this.versionCode = versionCode;
        this.signer = signer;
    }

    public static Release build(String packageName, int versionCode, String distribution, HeldCertificate signer) throws Exception {
        final File dir = Files.createTempDirectory("release").toFile();
        final File manifest = new File(dir, "AndroidManifest.xml");
        final File unsigned = new File(dir, "unsigned.apk");
        final File signed = new File(dir, "release.apk");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"0.11.0\"><uses-sdk android:minSdkVersion=\"24\"/><application>"
                + "<meta-data android:name=\"hunter.distribution\" android:value=\"" + distribution + "\"/></application></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        final Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("release", signer.keyPair().getPrivate(), List.of(signer.certificate())).build()))
                .setInputApk(unsigned).setOutputApk(signed).build().sign();
        return new Release(signed, versionCode, signer);
    }

    /** The installed app's signing certificate, device data that the host holds. */
    public static void install(Context context, HeldCertificate signer) throws Exception {
        final PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        installed.signatures = new Signature[] {new Signature(signer.certificate().getEncoded())};
    }
}
