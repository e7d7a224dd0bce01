/*
 * Starts the Capacitor bridge activity and registers its three native plugins first, because the
 * bridge is built inside super.onCreate.
 */
package ir.vallatix.ai;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(IranVaultPlugin.class);
        registerPlugin(MarketBillingPlugin.class);
        registerPlugin(AppServicesPlugin.class);

        super.onCreate(savedInstanceState);
        OptionalAnalytics.restore(this);
    }
}
