/*
 * Runnable posted by returnToMerchant; it runs the result script on the activity's own web view
 * from the main thread.
 */
package app.payment.web;

import com.obsaria.sdk.payment.PaymentActivity;

public class JsRunnable implements Runnable {
    public final PaymentActivity activity;

    public JsRunnable(PaymentActivity paymentActivity) {
        activity = paymentActivity;
    }

    @Override
    public void run() {
        activity.injectResultScript(activity.webView);
    }
}
