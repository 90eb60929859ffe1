/*
 * Payment countdown started by HostInteractor.onPageStarted. On finish it reports onTimeout to the
 * view and clears the host's timerRunning, so a new timer may start.
 */
package app.payment.web;

import android.os.CountDownTimer;

public class TimeoutTimer extends CountDownTimer {
    public final PaymentView view;
    public final HostInteractor host;

    public TimeoutTimer(HostInteractor hostInteractor, long duration, long interval, PaymentView view) {
        super(duration, interval);
        this.host = hostInteractor;
        this.view = view;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        this.view.onTimeout();
        this.host.timerRunning = false;
    }
}
