/*
 * Checks the screen a fresh start shows. Harness.start() must land on LoginFragment with the app
 * name as title, the user and password fields with their hints, the remember-me box and the
 * forgot-password link, and both the login and sign-up buttons visible. No login is made, so only
 * the stubs that start() launches and the activity's first screen are involved.
 */
package com.briletia.msebroker_sgt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheLoginScreen() throws Exception {
        MainActivity activity = Harness.start();
        assertTrue(Harness.current(activity) instanceof LoginFragment);
        assertEquals(activity.getString(R.string.app_name), activity.titleText.getText().toString());
        EditText user = (EditText) activity.findViewById(R.id.login_userID);
        EditText password = (EditText) activity.findViewById(R.id.login_password);
        // Hints and labels are compared as English text, so these checks follow the default string
        // resources.
        assertEquals("User ID", user.getHint().toString());
        assertEquals("Password", password.getHint().toString());
        assertEquals("Remember me", ((CheckBox) activity.findViewById(R.id.rememberMeCheck)).getText().toString());
        assertEquals("Forgot Password?", ((TextView) activity.findViewById(R.id.forgot_password)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_btn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_up_btn).getVisibility());
    }
}
