/*
 * Continue button of the SSL error dialog: proceeding with the handler lets the page load despite
 * the certificate error.
 */
package app.payment.web;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import com.obsaria.sdk.payment.PaymentActivity;

public class SslProceedListener implements DialogInterface.OnClickListener {
    public final SslErrorHandler handler;

    public SslProceedListener(PaymentActivity paymentActivity, SslErrorHandler sslHandler) {
        this.handler = sslHandler;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        handler.proceed();
    }
}
