/*
 * Volley success listener that hands each response body unchanged to the WebViewTarget's
 * onResponse, which is where the gateway reply is handled.
 */
package app.pay;

import app.webbridge.WebViewTarget;
import com.android.volley.Response;

/**
 * Listener for successful responses.
 */
public class GatewayCallback implements Response.Listener<String> {
    public final WebViewTarget view;
    public final GatewayConfig config;

    public GatewayCallback(final GatewayConfig config, final WebViewTarget view) {
        this.config = config;
        this.view = view;
    }

    @Override
    public void onResponse(String response) {
        view.onResponse(response);
    }

}
