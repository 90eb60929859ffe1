package app.payment.web;

import com.obsaria.sdk.payment.PaymentActivity;

public class JsRunnable implements Runnable {
    public final PaymentActivity activity;

    public JsRunnable(PaymentActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        activity.injectResultScript(activity.webView);
    }
}
