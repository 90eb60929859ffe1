/*
 * Refreshes whichever fragment fills R.id.container once the socket is up. It touches fragments
 * and views, so it has to be posted to the UI thread, and the held activity must be a
 * FragmentActivity or the cast fails.
 */
package app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.BaseFragment;

/**
 * Runs on the UI thread when the socket opens: the shown screen hears the status (1, connected)
 * and re-sends its subscriptions (mode 1 streaming, 2 otherwise).
 */
public class UiUpdateTask implements Runnable {

    public final HostActivity host;

    public UiUpdateTask(HostActivity host) {
        this.host = host;
    }

    @Override
    public void run() {
        FragmentActivity activity = (FragmentActivity) host.activity;
        // A finishing activity gets no update, so no fragment is touched while the screen is being
        // torn down.
        if (activity.isFinishing()) {
            return;
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Any other fragment, or an empty container (null fails instanceof), is left untouched.
        if (fragment instanceof BaseFragment) {
            BaseFragment screen = (BaseFragment) fragment;
            screen.onStatusChanged(1);
            // Any saved mode other than the streaming label selects 2.
            boolean streaming = PreferenceStore.getInstance(activity).getMode().equals(activity.getString(R.string.streaming));
            screen.refresh(streaming ? 1 : 2);
        }
    }
}
