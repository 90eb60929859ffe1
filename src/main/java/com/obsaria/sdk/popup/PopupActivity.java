/*
 * Shows the page named by the URL extra in its own WebView, for windows opened from payment pages.
 * After each page load it replaces window.close with a function that navigates to sdk:close_pop.
 * The client catches that navigation as it starts and either steps back in history or finishes,
 * the same as the back button. PopupChromeClient is given this activity and the WebView.
 */
package com.obsaria.sdk.popup;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briletia.msebroker_sgt.activities.R;

import app.sdk.payment.popup.PopupChromeClient;
import app.sdk.payment.popup.PopupHost;
import app.sdk.payment.popup.PopupPresenter;

public class PopupActivity extends Activity implements PopupHost
{
    public WebView webView;
    /**
     * An immediately invoked function receives window.open, ignores it, and returns the close
     * replacement, which sets location to the marker URL.
     */
    public String  closeScript = "window.close = function (close) {"+
                                          "return function (url, name, features){"+
                                          "return window.location = \"sdk:close_pop\";"+
                                          "};" +
                                  "}(window.open);";

    /**
     * Built with this activity as host; the close paths finish through that host.
     */
    public PopupPresenter popupController = new PopupPresenter(this);

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // Back walks the popup's history first and finishes only when none is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            ((PopupActivity) popupController.host).finish();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        final String url = getIntent().getStringExtra("URL");
        webView          = findViewById(R.id.popupView);
        webView.setWebViewClient(new PopupWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Caching is off, so each load is fetched fresh.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new PopupChromeClient(this, webView));
        webView.loadUrl(url);
    }

    ////////////////////////////////////////////////////////////////////////////
    public class PopupWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // the injected close script navigates here instead of closing the window
            if (url.equals("sdk:close_pop")) {
                if (view.canGoBack()) {
                    view.goBack();
                } else {
                    ((PopupActivity) popupController.host).finish();
                }
            }
            Log.d("PopupActivity", "onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Injected again after every page, because a newly loaded page no longer has the
            // earlier window.close override.
            view.loadUrl("javascript: " + closeScript);
        }
    }
}
