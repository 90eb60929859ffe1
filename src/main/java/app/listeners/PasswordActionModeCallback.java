/*
 * Selection-menu callback for the password field that strips the two actions able to copy text
 * out.
 */
package app.listeners;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.briletia.msebroker_sgt.activities.fragment.LoginFragment;

/** The password can be pasted but never cut or copied out of the field. */
public class PasswordActionModeCallback implements ActionMode.Callback {
    public final LoginFragment fragment;

    public PasswordActionModeCallback(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Removing them on every prepare keeps cut and copy out of the menu each time it is shown.
        menu.removeItem(android.R.id.cut);
        menu.removeItem(android.R.id.copy);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // True for cut and copy marks them handled without doing anything; paste and every other
        // item return false and get the default handling.
        int id = item.getItemId();
        return id == android.R.id.cut || id == android.R.id.copy;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
