package ir.vallatix.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.PlayServices;
import stubs.WebLayer;

/**
 * Starts MainActivity under Robolectric (the host here), then hands each bridge message of the file
 * named by -Dmessages to the bridge, one JSON a line, as the web layer does, and prints each reply and
 * event that comes back, and each activity that the app starts. Two kinds of line do others' parts:
 * {"sms": "..."} has the stand-in for Play services deliver that SMS, and {"permission": true|false} is
 * the user's answer to the permission asked for last (a runtime permission, or the install permission
 * in settings). Run with: mvn -q test -Dtest=Start -Dmessages=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Intent started;

    @Test
    public void run() throws Exception {
        final MainActivity activity = WebLayer.start();
        final List<String> lines = Files.readAllLines(Paths.get(System.getProperty("messages")));
        int printed = 0;

        for (int index = 0; index < lines.size(); index++) {
            if (lines.get(index).isBlank()) continue;
            final JSONObject message = new JSONObject(lines.get(index));
            System.out.println("> " + message);
            if (message.has("sms")) PlayServices.deliver(activity, CommonStatusCodes.SUCCESS, message.getString("sms"));
            else if (message.has("permission")) answer(activity, message.getBoolean("permission"));
            else WebLayer.post(activity, message.toString());
            // addListener keeps its callback for later events and sends nothing back now, and a call
            // that asks the user is answered by the next line.
            final boolean asks = index + 1 < lines.size() && lines.get(index + 1).contains("\"permission\"");
            final boolean replies = message.has("callbackId") && !message.getString("methodName").equals("addListener") && !asks;
            WebLayer.replies(replies ? message.getString("callbackId") : "", 1, replies ? 20_000 : 1_000);
            for (; printed < WebLayer.received().size(); printed++) System.out.println("< " + WebLayer.received().get(printed));
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; started = intent) {
                System.out.println("started: " + intent + " " + intent.getData());
            }
        }
    }

    private void answer(MainActivity activity, boolean granted) {
        if (started != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(granted);
            shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
            started = null;
            return;
        }
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        final int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
