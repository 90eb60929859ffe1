package app.ui;

import android.os.CountDownTimer;

import app.state.RequestFlags;

/**
 * Closes the loading overlay when the wait times out.
 */
public class TimeoutCountDown extends CountDownTimer {

    public final LoadingOverlay overlay;

    public TimeoutCountDown(LoadingOverlay overlay, long millis, long interval) {
        super(millis, interval);
        this.overlay = overlay;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        RequestFlags.showingOverlay = false;
        overlay.countDown = null;
        if (overlay.isShowing()) {
            overlay.dismiss();
        }
    }
}
