/*
 * Connects PaymentActivity to the web logic. It builds the StatusQuery and HostInteractor from the
 * same payment bundle and implements PaymentView, so their callbacks become web view loads,
 * dialogs, toasts and activity results. Every method casts activity to PaymentActivity, so the
 * host must be one. Timeout, a result-page error and the exit dialog each set paymentFinished
 * before calling startVerification.
 */
package app.payment.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.obsaria.sdk.PaymentBaseActivity;
import com.obsaria.sdk.payment.PaymentActivity;

import app.common.util.DateFormatter;
import app.resources.ResourceIds;
import app.webbridge.LightboxClient;

public class PaymentPresenter implements PaymentView {
    /**
     * Holds a StatusQuery; other classes cast it back to read its flags.
     */
    public QueryTarget queryTarget;
    public PaymentHost activity;
    public Bundle bundle;

    public LightboxClient<PaymentView> webInteractor;

    public PaymentPresenter(PaymentHost paymentActivity, Context context, Bundle args) {
        activity = paymentActivity;
        bundle = args;
        queryTarget = new StatusQuery(context, args);
        webInteractor = new HostInteractor(context, args);
    }

    @Override
    public void finishWithResult(int result, Intent intent, boolean triggerReturnUrl) {
        ((PaymentActivity) activity).finishWithResult(result, intent, triggerReturnUrl);
    }

    @Override
    public void showMessage(String url) {
        ((PaymentActivity) activity).webView.loadUrl(url);
    }

    @Override
    public void onPaymentStarted() {
    }

    /**
     * Continue lets the page load despite the SSL error and Cancel stops it; each listener is
     * given the same handler.
     */
    @Override
    public void showSslDialog(SslErrorHandler handler) {
        PaymentActivity paymentActivity = (PaymentActivity) activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(paymentActivity);
        builder.setTitle(ResourceIds.eghl_ssl_error_dialog_title);
        builder.setMessage(ResourceIds.eghl_ssl_error_dialog_message);
        builder.setPositiveButton("Continue", new SslProceedListener(paymentActivity, handler));
        builder.setNegativeButton("Cancel", new SslCancelListener(paymentActivity, handler));
        builder.create().show();
    }

    @Override
    public void showContent() {
        PaymentBaseActivity paymentActivity = (PaymentActivity) activity;
        paymentActivity.loadingLayout.setVisibility(View.GONE);
        paymentActivity.webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void loadInitialPage(WebView view) {
        view.loadUrl(((PaymentActivity) activity).initialPageUrl);
    }

    @Override
    public void loadSecondPage(WebView view) {
        view.loadUrl(((PaymentActivity) activity).secondPageUrl);
    }

    @Override
    public void onTimeout() {
        ((StatusQuery) queryTarget).paymentFinished = true;
        startVerification();
        Toast.makeText((PaymentActivity) activity, "Payment expired.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void returnToMerchant(WebView view) {
        PaymentActivity paymentActivity = (PaymentActivity) activity;
        // The result script has to run on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e("PaymentActivity", "Run js w/d thread");
            paymentActivity.injectResultScript(view);
        } else {
            Log.e("PaymentActivity", "Run js In thread");
            view.post(new JsRunnable(paymentActivity));
        }
    }

    @Override
    public void showNoConnection() {
        PaymentActivity paymentActivity = (PaymentActivity) activity;
        Toast.makeText(paymentActivity, ResourceIds.eghl_no_internet_connection, Toast.LENGTH_SHORT).show();
        // -5454 is the result code for no connection.
        Intent intent = DateFormatter.buildResultIntent(-5454, "No Internet connection", "");
        ((PaymentActivity) activity).finishWithResult(-5454, intent, false);
    }

    public void showBackWarning() {
        Toast.makeText((PaymentActivity) activity, ResourceIds.eghl_prevent_back_toast_message, Toast.LENGTH_SHORT).show();
    }

    public void showExitWarning() {
        Toast.makeText((PaymentActivity) activity, ResourceIds.eghl_masterpass_prevent_exit, Toast.LENGTH_SHORT).show();
    }

    /** The page's result could not be read: ask the gateway for the status (called from the JS bridge thread). */
    public void onResultError() {
        ((PaymentActivity) activity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((StatusQuery) queryTarget).paymentFinished = true;
                startVerification();
            }
        });
    }

    /**
     * Sends the status query first, then hides the web view behind the loading layout with the
     * verification text. The result arrives later through finishWithResult.
     */
    public void startVerification() {
        ((StatusQuery) queryTarget).queryStatus(bundle, this);
        PaymentActivity paymentActivity = (PaymentActivity) activity;
        paymentActivity.isVerifying = true;
        paymentActivity.webView.setVisibility(View.GONE);
        paymentActivity.loadingLayout.setVisibility(View.VISIBLE);
        paymentActivity.loadingText.setText(ResourceIds.eghl_verification_message);
    }
}
