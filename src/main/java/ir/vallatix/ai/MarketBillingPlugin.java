/*
 * Store-billing bridge with no store behind it. purchase and update always reject with fixed
 * codes, while restore and products resolve with empty lists, so the web layer never sees store
 * products or purchases.
 */
package ir.vallatix.ai;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MarketBilling")
public class MarketBillingPlugin extends Plugin {

    @PluginMethod
    public void purchase(PluginCall call) {
        call.reject("store_billing_unavailable");
    }

    @PluginMethod
    public void restore(PluginCall call) {
        call.resolve(new JSObject().put("purchases", new JSArray()));
    }

    @PluginMethod
    public void products(PluginCall call) {
        call.resolve(new JSObject().put("products", new JSArray()));
    }

    @PluginMethod
    public void update(PluginCall call) {
        call.reject("use_verified_direct_update");
    }
}
