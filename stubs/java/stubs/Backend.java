package stubs;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (https://app-backend.example/api/miniapp/v1/) and update host
 * (updates.example), which can't be had here. The code's origins stay: the JVM's settings
 * https.proxyHost/https.proxyPort (in the pom) send its https traffic to this MockWebServer, which
 * answers CONNECT, then TLS with a certificate for both hosts that it writes to javax.net.ssl.trustStore.
 * It holds the inboxes of the sessions in stubs/backend.json, keeps the analytics events it is sent,
 * serves the release APK with Range, and computes the release policy from that file. It prints each
 * request that it answers.
 */
public final class Backend extends Dispatcher {
    private static final String API = "/api/miniapp/v1/";
    public static final Map<String, JSONObject> inboxes = new ConcurrentHashMap<>();
    public static final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public static volatile Release release;
    /** The policy's download_url; a test may point it elsewhere. */
    public static volatile String downloadUrl;
    /** Whether the update host answers Range with 206, and how slowly it sends (ms per KiB); a test may set them. */
    public static volatile boolean ranges;
    public static volatile long slowness;
    /** Runs while the backend takes a batch of events; a test may set it. */
    public static volatile Runnable onEvents = () -> {};
    private static MockWebServer server;
    private static Release published;

    /** Starts the server once, before any of the app's clients is made, then each call resets what it holds. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            final HeldCertificate certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("app-backend.example").addSubjectAlternativeName("updates.example").build();
            final KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("backend", certificate.certificate());
            try (OutputStream output = new FileOutputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                trust.store(output, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
            }
            server = new MockWebServer();
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
            server.setProtocols(List.of(Protocol.HTTP_1_1));
            server.setDispatcher(new Backend());
            server.start(Integer.parseInt(System.getProperty("https.proxyPort")));
            published = Release.build("ir.vallatix.ai", 19, "direct", Release.PUBLISHER);
        }
        final JSONObject sessions = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend.json")), "UTF-8"));
        inboxes.clear();
        for (String session : sessions.keySet()) inboxes.put(session, sessions.getJSONObject(session));
        events.clear();
        onEvents = () -> {};
        ranges = true;
        slowness = 0;
        release = published;
        downloadUrl = "https://updates.example/releases/release.apk";
    }

    static String sha256(byte[] data) throws Exception {
        final StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", item & 255));
        return hex.toString();
    }

    /** Every connection opens a tunnel with CONNECT and then speaks TLS. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getMethod().equals("CONNECT")) return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        System.out.println("backend: " + request.getMethod() + " " + request.getHeader("Host") + request.getPath());
        try {
            final String path = request.getPath();
            if ("updates.example".equals(request.getHeader("Host"))) return download(request);
            if (path.equals(API + "notifications")) {
                final String authorization = String.valueOf(request.getHeader("Authorization"));
                final JSONObject inbox = inboxes.get(authorization.replaceFirst("^Bearer ", ""));
                return inbox == null ? new MockResponse().setResponseCode(401) : json(inbox);
            }
            if (path.equals(API + "analytics/events") && request.getMethod().equals("POST")) {
                onEvents.run();
                final JSONArray sent = new JSONObject(request.getBody().readUtf8()).getJSONArray("events");
                final JSONArray accepted = new JSONArray();
                for (int index = 0; index < sent.length(); index++) {
                    final JSONObject event = sent.getJSONObject(index);
                    events.add(event);
                    System.out.println("backend: kept event " + event.optString("name"));
                    accepted.put(event.getString("id"));
                }
                return json(new JSONObject().put("accepted", accepted));
            }
            if (path.startsWith(API + "app/policy?")) {
                final byte[] apk = Files.readAllBytes(release.file.toPath());
                return json(new JSONObject().put("channel", "direct").put("status", "available")
                        .put("version_code", release.versionCode).put("size", apk.length).put("sha256", sha256(apk))
                        .put("certificate_sha256", sha256(release.signer.certificate().getEncoded())).put("download_url", downloadUrl));
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception error) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** The release APK, whole (200) or from the Range's first byte (206 with Content-Range). */
    private static MockResponse download(RecordedRequest request) throws Exception {
        if (!request.getPath().equals("/releases/release.apk")) return new MockResponse().setResponseCode(404);
        final byte[] apk = Files.readAllBytes(release.file.toPath());
        final String range = request.getHeader("Range");
        if (range == null || !ranges) return new MockResponse().setBody(new Buffer().write(apk)).throttleBody(1024, slowness, TimeUnit.MILLISECONDS);
        final int from = Integer.parseInt(range.replaceAll("^bytes=(\\d+)-$", "$1"));
        return new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length)
                .setBody(new Buffer().write(apk, from, apk.length - from));
    }
}
