/*
 * Starts MainActivity through the web-layer stub, checks that all three plugins are registered on
 * its bridge, and polls until startup has queued app_first_open.
 */
package ir.vallatix.ai;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebLayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startBuildsTheBridgeWithThePluginsAndQueuesFirstOpen() throws Exception {
        final MainActivity activity = WebLayer.start();

        assertNotNull(activity.getBridge().getPlugin("IranVault"));
        assertNotNull(activity.getBridge().getPlugin("MarketBilling"));
        assertNotNull(activity.getBridge().getPlugin("AppServices"));
        // The queue is written off the main thread, so a single read right after start could still
        // find nothing.
        assertTrue(Await.until(() -> {
            final String queue = SecureStore.get(activity, "event_queue");
            return queue != null && queue.contains("\"app_first_open\"");
        }));
    }
}
