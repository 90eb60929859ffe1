package app.pay;

import app.webbridge.WebViewTarget;
import com.android.volley.Response;

public class GatewayErrorCallback implements Response.ErrorListener {
    public final WebViewTarget view;

    public GatewayErrorCallback(final GatewayConfig config, final WebViewTarget view) {
        this.view = view;
    }


}
