/*
 * Volley error listener that passes each VolleyError straight to the WebViewTarget's onError, so
 * failures reach the same target as successes.
 */
package app.pay;

import app.webbridge.WebViewTarget;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class GatewayErrorCallback implements Response.ErrorListener {
    public final WebViewTarget view;

    public GatewayErrorCallback(final GatewayConfig config, final WebViewTarget view) {
        this.view = view;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        view.onError(error);
    }

}
