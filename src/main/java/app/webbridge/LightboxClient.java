/*
 * Contract between a WebView host and the logic behind it. The host forwards load, error, SSL and
 * navigation events, each with the payment Bundle and a callback of type T, so the implementation
 * decides what to show and when to finish.
 */
package app.webbridge;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public interface LightboxClient<T extends WebViewCallback> {
    void setLoading(final boolean isLoading);
    /**
     * Starts loading content into the given view; LightboxInteractor first checks connectivity.
     */
    void load(T view);
    void reset();
    void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl, Bundle paymentInfo, T webViewCallback);
    void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error , Bundle paymentInfo, T webViewCallback);
    void handleUrl(final WebView view, final String url, Bundle paymentInfo, T webViewCallback);
    void handleUrlLoading(final WebView view, final String url, Bundle paymentInfo, T webViewCallback);
    void onPageStarted(final WebView view, final String url, Bundle paymentInfo, T webViewCallback);
    void onPageFinished(final WebView view, final String url, Bundle paymentInfo, T webViewCallback);
}
