/*
 * One-shot delay before asking again about a pending status. When it finishes it adds one to the
 * owner's retryCount and runs queryStatus again with the same bundle and view.
 */
package app.payment.web;

import android.os.Bundle;
import android.os.CountDownTimer;

public class RetryTimer extends CountDownTimer {
    public final PaymentView view;
    public final Bundle args;
    public final StatusQuery owner;

    public RetryTimer(StatusQuery statusQuery, Bundle statusArgs, PaymentView paymentView, long waitMs, long intervalMs) {
        super(waitMs, intervalMs);
        this.owner = statusQuery;
        this.args = statusArgs;
        this.view = paymentView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        owner.retryCount++;
        owner.queryStatus(args, view);
    }
}
