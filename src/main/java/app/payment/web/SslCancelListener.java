/*
 * Cancel button of the SSL error dialog: cancelling the handler stops the page load that hit the
 * error.
 */
package app.payment.web;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import com.obsaria.sdk.payment.PaymentActivity;

public class SslCancelListener implements DialogInterface.OnClickListener {
    public final SslErrorHandler handler;

    public SslCancelListener(PaymentActivity paymentActivity, SslErrorHandler sslHandler) {
        this.handler = sslHandler;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        handler.cancel();
    }
}
