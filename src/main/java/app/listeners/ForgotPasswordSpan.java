/*
 * A clickable span on the login text. A tap starts an ACTION_VIEW intent for the URL held in the
 * forgot_password_url string, and the system routes it to an app that can open it.
 */
package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.LoginFragment;

/** Opens the broker's forgot-password page in a browser. */
public class ForgotPasswordSpan extends ClickableSpan {
    public final LoginFragment fragment;

    public ForgotPasswordSpan(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(fragment.getString(R.string.forgot_password_url))));
    }
}
