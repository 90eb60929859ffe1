/*
 * Hosts a MasterPass checkout in a WebView and hands every page event to the presenter's
 * interactor. onCreate wires the views and the LightboxWebViewClient, builds the
 * MasterPassPresenter from the intent extras and starts loading. Each client callback then passes
 * the WebView, the event data, presenter.params and the presenter itself to the matching
 * interactor method. Pressing back asks for confirmation before leaving.
 */
package com.obsaria.sdk.masterpass;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.R;

import app.masterpass.CancelClickListener;
import app.masterpass.CancelSslClickListener;
import app.masterpass.DismissClickListener;
import app.masterpass.MasterPassHost;
import app.masterpass.MasterPassPresenter;
import app.masterpass.ProceedClickListener;

/** MasterPass lightbox: finishes with 555 and the callback URL's query parameters. */
@SuppressWarnings("unchecked")
public class MasterPassActivity extends Activity implements MasterPassHost {
    /**
     * Set in onCreate before any page is requested, since every LightboxWebViewClient callback
     * reads presenter.interactor and presenter.params.
     */
    public MasterPassPresenter presenter;
    public WebView webView;
    public View progressView;
    public TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_masterpass);
        webView = (WebView) findViewById(R.id.masterPassWebView);
        progressView = findViewById(R.id.masterPassProgress);
        progressText = (TextView) findViewById(R.id.masterPassProgressText);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The client is installed before the presenter starts loading, so the first page's events
        // also reach the interactor.
        webView.setWebViewClient(new LightboxWebViewClient());
        presenter = new MasterPassPresenter(this, this, getIntent().getExtras());
        presenter.showMessage(getString(R.string.sdk_loading_message));
        presenter.interactor.load(presenter);
    }

    /**
     * Sets the text of the progress view; nothing here changes the view's visibility.
     */
    public void setProgressMessage(String message) {
        progressText.setText(message);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave at once: the dialog is not cancelable, so only its Exit or Cancel
        // button closes it, and each button goes to its listener with this activity.
        new AlertDialog.Builder(this)
                .setTitle(R.string.eghl_cancel_dialog_title)
                .setMessage(R.string.eghl_cancel_dialog_message)
                .setCancelable(false)
                .setPositiveButton("Exit", new CancelClickListener(this))
                .setNegativeButton("Cancel", new DismissClickListener(this))
                .show();
    }

    /**
     * An inner class rather than a static one, because every callback reads the enclosing
     * activity's presenter.
     */
    public class LightboxWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            presenter.interactor.onPageStarted(view, url, presenter.params, presenter);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            presenter.interactor.onPageFinished(view, url, presenter.params, presenter);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            presenter.interactor.handleUrlLoading(view, url, presenter.params, presenter);
            // Returns true, so the WebView drops the URL, only when the activity is already
            // finishing after the interactor has handled it; otherwise the WebView loads the URL
            // itself.
            return isFinishing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            presenter.interactor.onReceivedError(view, errorCode, description, failingUrl, presenter.params, presenter);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            presenter.interactor.onReceivedSslError(view, handler, error, presenter.params, presenter);
            new AlertDialog.Builder(MasterPassActivity.this)
                    .setTitle(R.string.eghl_ssl_error_dialog_title)
                    .setMessage(R.string.eghl_ssl_error_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton("Continue", new ProceedClickListener(MasterPassActivity.this, handler))
                    .setNegativeButton("Cancel", new CancelSslClickListener(MasterPassActivity.this, handler))
                    .show();
        }
    }
}
