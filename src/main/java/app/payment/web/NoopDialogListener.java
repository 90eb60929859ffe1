/*
 * Dialog click listener that does nothing on click; the activity argument is not kept.
 */
package app.payment.web;

import android.content.DialogInterface;

import com.obsaria.sdk.payment.PaymentActivity;

public class NoopDialogListener implements DialogInterface.OnClickListener {
    public NoopDialogListener(PaymentActivity paymentActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
