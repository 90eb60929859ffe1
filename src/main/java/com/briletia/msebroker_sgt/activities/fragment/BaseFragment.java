package com.briletia.msebroker_sgt.activities.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import app.ui.dialogs.MessageDialog;
import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.MainActivity;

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
