/*
 * Shared base for screens hosted by MainActivity. onAttach stores the activity, under two names,
 * and the preference store, so subclasses can rely on them only after attachment. It also offers
 * toast and dialog helpers, a session-expiry check for server replies, failure reporting, and
 * empty hooks that subclasses override as needed.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import app.data.DataStore;
import app.ui.dialogs.MessageDialog;
import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import java.net.SocketTimeoutException;

/**
 * Base of the app's screens. MainActivity calls the hooks (socket status, page change, updates,
 * refresh with mode 0 unsubscribe, 1 streaming, 2 snapshot).
 */
public class BaseFragment extends Fragment {

    public MainActivity activity;
    public MainActivity mainActivity;
    public PreferenceStore preferenceStore;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means attaching to any other activity throws ClassCastException.
        activity = (MainActivity) context;
        mainActivity = activity;
        preferenceStore = PreferenceStore.getInstance(context);
    }

    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showAlert(String message, MessageDialog.Listener listener) {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.message = message;
        dialog.listener = listener;
        dialog.show();
    }

    /** SESSEXPD in a reply: keeps it and goes back to login. */
    public boolean isSessionExpired(String response) {
        // The marker counts wherever it appears in the reply; the whole reply is stored in
        // DataStore as the expiry message.
        if (response.contains("SESSEXPD")) {
            DataStore.getInstance(activity).setSessionExpiredMessage(response);
            activity.onSessionExpired();
            return true;
        }
        return false;
    }

    /** The server's message, or for an error the timeout toast or the no-network message. */
    public void showFailure(String message, Throwable error) {
        // A reply can arrive after the fragment is detached, when getString would throw, so
        // nothing is shown then.
        if (!isAdded()) {
            return;
        }
        if (error instanceof SocketTimeoutException) {
            activity.showToast(getString(R.string.connection_timeout));
        } else {
            // Any non-timeout error shows the no-network text; the server's own message appears
            // only when error is null.
            showMessage(error != null ? getString(R.string.no_network) : message);
        }
    }

    public void onStatusChanged(int status) {
    }

    public void onPageSelected(int position) {
    }

    public void resumeUpdates() {
    }

    public void pauseUpdates() {
    }

    public void refresh(int mode) {
    }
}
