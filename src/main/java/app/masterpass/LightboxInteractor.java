/*
 * Builds the lightbox checkout page from a bundled HTML template and turns WebView events into
 * activity results. load checks connectivity, fills the template's ${...} placeholders from the
 * params Bundle and hands the page to the view. Page start, URL handling and URL loading events
 * all pass through handleCallbackUrl, which finishes with code 555 once the callback URL is
 * reached. Page finish reveals the web view, and a failed SSL handshake finishes with -6767. Every
 * callback must be a MasterPassView, since each method casts to it.
 */
package app.masterpass;

import app.common.util.DateFormatter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webbridge.LightboxClient;
import app.webbridge.WebViewCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;

public class LightboxInteractor implements LightboxClient {
    public final Context context;
    public final Bundle params;

    public LightboxInteractor(final Context context, final Bundle params) {
        this.context = context;
        this.params = params;
    }

    @Override
    public void load(WebViewCallback callback) {
        final MasterPassView view = (MasterPassView) callback;

        // When offline nothing is read; the presenter's showNoConnection then finishes the
        // activity with -5454.
        if (!DateFormatter.isConnected(context)) {
            view.showNoConnection();
            return;
        }

        try {
            // All five string keys must be present, because a null value makes String.replace
            // throw NullPointerException, which the IOException catch does not handle.
            final String requestToken = params.getString("ReqToken");
            final String pairingToken = params.getString("PairingToken");
            final String checkoutId = params.getString("MasterPassCheckoutId");
            final String callbackUrl = params.getString("MasterPassLightBoxCallBackURL");
            final String lightboxJsUrl = params.getString("MasterPassLightBoxJSURL");
            // A missing flag reads as false, so its placeholder becomes "false".
            final boolean requestBasicCheckout = params.getBoolean("MasterPassLightBoxRequestBasic");

            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("lightbox.html")));

            String line;
            StringBuilder html = new StringBuilder();

            // readLine drops line terminators, so lines are joined with no separator; lines "a"
            // and "b" become "ab".
            while ((line = reader.readLine()) != null) {
                html.append(line);
            }
            reader.close();

            // Each replace substitutes every occurrence of its placeholder literally, inserting
            // the value without any escaping.
            final String htmlString = html.toString()
                 .replace("${requestToken}", requestToken)
                 .replace("${pairingRequestToken}", pairingToken)
                 .replace("${merchantCheckoutId}", checkoutId)
                 .replace("${requestBasicCheckout}", Boolean.valueOf(requestBasicCheckout).toString())
                 .replace("${callbackURL}", callbackUrl)
                 .replace("${lightboxJS}", lightboxJsUrl);


            view.loadHtml(htmlString);
        } catch (IOException e) {
            // On a read failure the error is only printed; no page loads and the activity stays
            // open.
            e.printStackTrace();
        }

    }

    @Override
    public void reset() {

    }

    @Override
    public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl, Bundle paymentInfo, final WebViewCallback webViewCallback) {
        final MasterPassView view = (MasterPassView) webViewCallback;

        Log.e("LightboxInteractor", "onReceivedError: " + errorCode + ":: description: " + description);

        // The message joins code and description with a colon, so -2 and "timeout" give
        // "-2:timeout"; any code other than the SSL handshake failure is only logged.
        final Intent data = DateFormatter.buildResultIntent(-6767, errorCode + ":" + description, "");
        if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            view.finishWithResult(-6767, data);
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error, Bundle paymentInfo, final WebViewCallback webViewCallback) {
        final MasterPassView callback = (MasterPassView) webViewCallback;
    }

    @Override
    public void setLoading(boolean isLoading) {

    }

    @Override
    public void handleUrl(final WebView webView, final String url, Bundle paymentInfo, WebViewCallback webViewCallback) {
        final MasterPassView view = (MasterPassView) webViewCallback;
        handleCallbackUrl(url, paymentInfo, view);
    }

    @Override
    public void handleUrlLoading(final WebView view, final String url, Bundle paymentInfo, WebViewCallback webViewCallback) {
        final MasterPassView callback = (MasterPassView) webViewCallback;
        handleCallbackUrl(url, paymentInfo, callback);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, Bundle paymentInfo, WebViewCallback webViewCallback) {
        handleCallbackUrl(url, paymentInfo, (MasterPassView) webViewCallback);
    }

    @Override
    public void onPageFinished(final WebView view, final String url, Bundle paymentInfo, WebViewCallback webViewCallback) {
        final MasterPassView callback = (MasterPassView) webViewCallback;

        // Runs for every finished page, swapping the progress view for the web view.
        callback.showContent();
    }

    // Once the lightbox redirects to the callback URL, finish with its query parameters as extras.
    public void handleCallbackUrl(String url, Bundle paymentInfo, final MasterPassView view) {
        // This is a prefix match, so any query string or deeper path under the callback URL also
        // counts; paymentInfo must hold the key, or startsWith(null) throws NullPointerException.
        if (url.startsWith(paymentInfo.getString("MasterPassLightBoxCallBackURL"))) {

            final Uri uri = Uri.parse(url);
            final Set<String> queryArgs = uri.getQueryParameterNames();
            Intent data = new Intent();
            // Each query name becomes a string extra, and a repeated name keeps its first value;
            // with callback URL C, the URL C?status=1&id=7 yields extras status="1" and id="7".
            for (String queryArg : queryArgs) {
                data.putExtra(queryArg, uri.getQueryParameter(queryArg));
            }

            // 555 is kept apart from the other codes here: -999 for cancel, -5454 for no
            // connection and -6767 for a load error.
            view.finishWithResult(555, data);
        }
    }


}
