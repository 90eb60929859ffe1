/*
 * Accepts the gateway's reply or its failure; Volley errors arrive as Exception.
 */
package app.webbridge;

/**
 * Receives the gateway's reply from the Volley listeners (GatewayCallback, GatewayErrorCallback).
 */
public interface WebViewTarget {
    void onResponse(String response);
    void onError(Exception exception);
}
