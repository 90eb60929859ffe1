/*
 * Callback interface through which HostInteractor, StatusQuery and the timers report to the
 * screen; PaymentPresenter implements it.
 */
package app.payment.web;

import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import app.webbridge.WebViewCallback;

public interface PaymentView extends WebViewCallback {
    void returnToMerchant(WebView view);

    void loadInitialPage(WebView view);

    void loadSecondPage(WebView view);

    void finishWithResult(int resultCode, Intent resultIntent, boolean triggerReturnUrl);

    void onPaymentStarted();

    void showSslDialog(SslErrorHandler handler);

    void onTimeout();
}
