/*
 * Shows an intraday index chart page from the app's assets in a WebView with JavaScript enabled.
 * The bridge object is registered before the page loads, so the page's script finds it under the
 * name WebSocketFactory. pauseUpdates asks the page to stop its update timer.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.webbridge2.JsBridge;

/** The dashboard's indices page: the chart asset in a WebView, sending its requests through JsBridge. */
public class DefaultIndicesFragment extends BaseFragment {

    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Must run before loadUrl, because an interface added later becomes visible to the page
        // only after its next load.
        refreshData();
        webView.loadUrl("file:///android_asset/mobile_mchart/indices_index_intra.html");
        return webView;
    }

    /** Puts back the socket bridge, which the dashboard removes when it hides; a reload then uses it. */
    public void refreshData() {
        if (webView != null) {
            webView.addJavascriptInterface(new JsBridge(), "WebSocketFactory");
        }
    }

    @Override
    public void pauseUpdates() {
        if (webView != null) {
            webView.loadUrl("javascript:stopUpdateInterval()");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the page timer before dropping the WebView; after that, refreshData and
        // pauseUpdates do nothing.
        pauseUpdates();
        webView = null;
    }
}
