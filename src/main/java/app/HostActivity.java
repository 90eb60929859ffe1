/*
 * Wraps an Activity so the socket layer can reach it, and UiUpdateTask casts the held activity to
 * FragmentActivity.
 */
package app;

import android.app.Activity;

import app.socket.SocketManager;

/**
 * The socket's status listener: the activity whose UI thread hears that the socket opened.
 */
public class HostActivity implements SocketManager.StatusListener {

    public final Activity activity;

    public HostActivity(Activity activity) {
        this.activity = activity;
    }
}
