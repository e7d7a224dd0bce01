package ir.vallatix.ai;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.google.android.gms.common.api.CommonStatusCodes;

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
 * event that comes back. A line {"sms": "..."} has the stand-in for Play services deliver that SMS
 * instead, and {"permission": true|false} is the user's answer to the last permission request. Run with: mvn -q test -Dtest=Start -Dmessages=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        final MainActivity activity = WebLayer.start();

        int printed = 0;

        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (line.isBlank()) continue;
            final JSONObject message = new JSONObject(line);
            System.out.println("> " + line);
            // {"sms": "..."} is Play services' part: the SMS Retriever broadcast of a received SMS.
            if (message.has("sms")) PlayServices.deliver(activity, CommonStatusCodes.SUCCESS, message.getString("sms"));
            else if (message.has("permission")) answer(activity, message.getBoolean("permission"));
            else WebLayer.post(activity, line);
            // addListener keeps its callback for later events and sends nothing back now.
            if (message.has("sms") || message.has("permission")) WebLayer.replies("", 1, 1_000);
            else if (!message.optString("methodName").equals("addListener")) WebLayer.replies(message.getString("callbackId"), 1, 20_000);
            for (; printed < WebLayer.received().size(); printed++) System.out.println("< " + WebLayer.received().get(printed));
        }
    }

    private static void answer(MainActivity activity, boolean granted) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        final int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
