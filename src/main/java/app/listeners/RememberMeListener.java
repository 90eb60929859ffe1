/*
 * Check-box listener on the login screen.
 */
package app.listeners;

import android.widget.CompoundButton;

import com.briletia.msebroker_sgt.activities.fragment.LoginFragment;

/** Ticked: the typed user id is remembered for the next start; unticked: it is forgotten. */
public class RememberMeListener implements CompoundButton.OnCheckedChangeListener {
    public final LoginFragment fragment;

    public RememberMeListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Ticking stores the trimmed id typed at that moment, so later edits aren't saved here;
        // LoginTask stores it again after a successful login. Unticking passes null.
        fragment.preferenceStore.setRememberedUserId(checked ? fragment.userIdInput.getText().toString().trim() : null);
    }
}
