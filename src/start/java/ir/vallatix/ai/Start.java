package ir.vallatix.ai;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebLayer;

/**
 * Starts MainActivity under Robolectric (the host here), then hands each bridge message of the file
 * named by -Dmessages to the bridge, one JSON a line, as the web layer does, and prints each reply and
 * event that comes back. Run with: mvn -q test -Dtest=Start -Dmessages=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        final MainActivity activity = WebLayer.start();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (line.isBlank()) continue;
            final JSONObject message = new JSONObject(line);
            System.out.println("> " + line);
            WebLayer.post(activity, line);
            // addListener keeps its callback for later events and sends nothing back now.
            if (message.optString("methodName").equals("addListener")) continue;
            for (JSONObject reply; (reply = WebLayer.next(20_000)) != null; ) {
                System.out.println("< " + reply);
                if (reply.optString("callbackId").equals(message.optString("callbackId"))) break;
            }
        }
    }
}
