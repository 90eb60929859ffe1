/*
 * Action mode callback for the user id field that leaves the menu as the system built it.
 */
package app.listeners;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.briletia.msebroker_sgt.activities.fragment.LoginFragment;

/** The user id field keeps the standard cut, copy and paste actions. */
public class UserIdActionModeCallback implements ActionMode.Callback {
    public final LoginFragment fragment;

    public UserIdActionModeCallback(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // True lets the action mode start.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False reports that the menu wasn't changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // False leaves every item, cut, copy and paste included, to the default handling.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
