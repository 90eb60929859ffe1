/*
 * Sets up the payment layout: a WebView for the gateway's pages, plus a loading view with its
 * text.
 */
package com.obsaria.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.R;

/** The payment screen: the gateway's page in a WebView over a loading view. */
public class PaymentBaseActivity extends Activity {
    public WebView webView;
    public View loadingLayout;
    public TextView loadingText;
    /** Scripts loaded into each page as it starts (set by the payment activity). */
    public String initialPageUrl = "";
    public String secondPageUrl = "";
    public boolean isVerifying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // The views can be looked up only after setContentView has inflated the layout.
        webView = (WebView) findViewById(R.id.paymentWebView);
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingText = (TextView) findViewById(R.id.loadingText);
        // JavaScript and DOM storage are switched on before any page is loaded, since the settings
        // apply to the loads that follow.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }
}
