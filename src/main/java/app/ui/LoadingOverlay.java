package app.ui;

import android.app.Dialog;
import android.os.CountDownTimer;
import android.view.Window;
import android.widget.ProgressBar;

import com.briletia.msebroker_sgt.activities.MainActivity;

/**
 * One progress dialog per activity, shown while the socket waits for data; countDown, when set,
 * ends it after a timeout.
 */
public class LoadingOverlay extends Dialog {

    public static LoadingOverlay instance;
    public final MainActivity activity;
    public CountDownTimer countDown;

    public LoadingOverlay(MainActivity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(activity));
        setCancelable(false);
    }

    public static LoadingOverlay getInstance(MainActivity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new LoadingOverlay(activity);
        }
        return instance;
    }

    @Override
    public void dismiss() {
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
        super.dismiss();
    }
}
