/*
 * Handles the exit confirmation on the payment screen. Based on the StatusQuery flags and the
 * activity's current page and cancel URLs, it warns, cancels at once, finishes with a status taken
 * from the cancel URL, or starts a server status check.
 */
package app.payment.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.common.util.DateFormatter;
import com.obsaria.sdk.payment.PaymentActivity;

public class ExitDialogListener implements DialogInterface.OnClickListener {
    public final PaymentActivity activity;

    public ExitDialogListener(PaymentActivity paymentActivity) {
        activity = paymentActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        PaymentPresenter presenter = activity.presenter;
        String uri = activity.currentPageUrl;
        String callbackURL = activity.cancelUrl;
        StatusQuery query = (StatusQuery) presenter.queryTarget;
        // Payments with an MPE token cannot be left: show a warning and record that exit was asked
        // for.
        if (query.mpeToken) {
            presenter.showExitWarning();
            query.exitRequested = true;
        } else if (!query.paymentFinished) {
            if (TextUtils.isEmpty(callbackURL)) {
                // Still on the gateway (or no page yet) and no cancel URL: finish at once with
                // -999, "Buyer cancelled". Pages off the gateway fall through to the status check
                // below.
                if (TextUtils.isEmpty(uri) || uri.contains(query.hostUrl)) {
                    presenter.finishWithResult(-999, DateFormatter.buildResultIntent(-999, "Buyer cancelled", ""), false);
                    return;
                }
            } else if (uri.contains(query.hostUrl) && !TextUtils.isEmpty(callbackURL)) {
                Uri parsedUrl = Uri.parse(callbackURL);
                // A cancel URL without a numeric TxnStatus, e.g. "?TxnStatus=ok", counts as a
                // buyer cancel. With TriggerReturnURL set, the cancel URL is loaded in the web
                // view instead (showMessage loads URLs). Otherwise its TxnStatus and TxnMessage
                // become the result.
                if (parsedUrl.getEncodedQuery() == null || TextUtils.isEmpty(parsedUrl.getQueryParameter("TxnStatus")) || !TextUtils.isDigitsOnly(parsedUrl.getQueryParameter("TxnStatus"))) {
                    presenter.finishWithResult(-999, DateFormatter.buildResultIntent(-999, "Buyer cancelled", ""), false);
                    return;
                } else if (query.triggerReturnUrl) {
                    presenter.showMessage(callbackURL);
                    return;
                } else {
                    int txnStatus = Integer.parseInt(parsedUrl.getQueryParameter("TxnStatus"));
                    Intent result = DateFormatter.buildResultIntent(txnStatus, parsedUrl.getQueryParameter("TxnMessage"), DateFormatter.extraParams(parsedUrl));
                    presenter.finishWithResult(txnStatus, result, false);
                    return;
                }
            }
            // Set before verifying, so a second exit attempt only shows the back warning.
            query.paymentFinished = true;
            presenter.startVerification();
            return;
        } else {
            presenter.showBackWarning();
        }
    }
}
