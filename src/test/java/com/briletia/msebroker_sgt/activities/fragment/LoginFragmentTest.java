/*
 * Covers the login screen: a successful login and the session values it stores, refused logins,
 * the remembered user id, session expiry, and the screen's links and copy rules. The first test
 * fixes the broker stub's clock so the trade date and server time are known, and restores the
 * harness weekday clock in finally so a failure cannot leave the fixed clock for later tests.
 * Harness.start builds a new activity each time, which is how the remember-me test sees what an
 * earlier start stored.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.Harness;
import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.BrokerStub;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void loginOpensTheDashboardWithTheSession() throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        MainActivity activity = Harness.start();
        // With the stub's clock fixed, the server time the app keeps must equal that same instant
        // in epoch milliseconds.
        BrokerStub.clock = Clock.fixed(LocalDateTime.of(2024, 6, 7, 10, 0).atZone(zone).toInstant(), zone);
        try {
            Harness.typeLogin(activity, "DEMO01", "demo1234");
            Harness.waitFor("the dashboard", () -> activity.findViewById(R.id.widgetView) != null);
        } finally {
            BrokerStub.clock = Harness.weekday();
        }
        assertTrue(Harness.current(activity) instanceof DashboardFragment);
        assertEquals("20240607", activity.currentTradeDate);
        assertEquals(LocalDateTime.of(2024, 6, 7, 10, 0).atZone(zone).toInstant().toEpochMilli(), activity.serverTime);
        assertEquals("C0001", activity.getSession().clientId);
        assertEquals("A0001", activity.getSession().accountId);
        assertEquals("1", activity.getAccountInfo().getStopLimitFlag());
        PreferenceStore store = PreferenceStore.getInstance(activity);
        assertEquals("DEMO01", store.getUserId());
        assertNotNull(store.getSessionId());
        // The next trade date is read from raw preferences and must be the next weekday after the
        // fixed day, not simply the following calendar day.
        assertEquals("20240610", store.preferences.getString("next_trade_date", null));
    }

    @Test
    public void refusedLoginsShowWhyAndClearThePassword() throws Exception {
        MainActivity activity = Harness.start();
        EditText password = (EditText) activity.findViewById(R.id.login_password);

        Harness.typeLogin(activity, "DEMO01", "wrong");
        // A refusal clears the password field, so an empty field marks that the reply has arrived;
        // focus then moves back to the user id.
        Harness.waitFor("the refusal", () -> password.getText().length() == 0);
        assertTrue(Harness.current(activity) instanceof LoginFragment);
        assertTrue(activity.findViewById(R.id.login_userID).hasFocus());
        // The first toast is read now because the second attempt replaces it as the latest toast.
        String wrongPassword = ShadowToast.getTextOfLatestToast();

        Harness.idleFor(2);
        Harness.typeLogin(activity, "NOBODY", "demo1234");
        Harness.waitFor("the refusal", () -> password.getText().length() == 0);
        assertEquals("Invalid password.", wrongPassword);
        assertEquals("Invalid user ID.", ShadowToast.getTextOfLatestToast());

        // an empty field sends nothing
        Harness.idleFor(2);
        Harness.typeLogin(activity, "DEMO01", "");
        // An empty password is rejected locally: the toast appears at once and the loading bar
        // never shows, so no request was sent.
        assertEquals(activity.getString(R.string.empty_userid_password), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.loadingBar).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void rememberedUserIdFillsTheNextStart() throws Exception {
        MainActivity first = Harness.start();
        ((EditText) first.findViewById(R.id.login_userID)).setText("DEMO01");
        ((CheckBox) first.findViewById(R.id.rememberMeCheck)).setChecked(true);
        // The second start fills the user id and the checked box from what the first start left,
        // with no login in between.
        MainActivity second = Harness.start();
        assertEquals("DEMO01", ((EditText) second.findViewById(R.id.login_userID)).getText().toString());
        assertTrue(((CheckBox) second.findViewById(R.id.rememberMeCheck)).isChecked());
        ((CheckBox) second.findViewById(R.id.rememberMeCheck)).setChecked(false);
        // Unchecking the box drops the remembered id, so the third start shows an empty field.
        assertEquals("", ((EditText) Harness.start().findViewById(R.id.login_userID)).getText().toString());
    }

    @Test
    public void expiredSessionReturnsToLoginWithTheMessage() throws Exception {
        MainActivity activity = Harness.loggedIn();
        DashboardFragment dashboard = (DashboardFragment) Harness.current(activity);
        // Storing a stale session id makes the next broker call, the order-status load, come back
        // as expired.
        PreferenceStore.getInstance(activity).saveLogin("DEMO01", "stale");
        dashboard.loadOrderStatus();
        Harness.waitFor("the login screen", () -> Harness.current(activity) instanceof LoginFragment);
        // Expiry also disconnects the socket as well as showing the login screen with the message.
        assertFalse(app.socket.SocketManager.getInstance(activity).connected);
        assertEquals("Your session has expired. Please log in again.",
                ((app.ui.dialogs.MessageDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).message);
    }

    @Test
    public void linksOpenTheBrowserAndThePasswordIsNeverCopied() throws Exception {
        MainActivity activity = Harness.start();
        activity.findViewById(R.id.sign_up_btn).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        TextView forgot = (TextView) activity.findViewById(R.id.forgot_password);
        ((Spanned) forgot.getText()).getSpans(0, forgot.length(), ClickableSpan.class)[0].onClick(forgot);
        assertEquals(activity.getString(R.string.forgot_password_url), shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, editMenu((EditText) activity.findViewById(R.id.login_password)).size());
        // The password field's selection callback leaves one of the three items while the user id
        // keeps all three, so the password can never be cut or copied.
        assertEquals(3, editMenu((EditText) activity.findViewById(R.id.login_userID)).size());
    }

    /**
     * Builds a cut, copy and paste menu and runs the field's custom selection callback over it,
     * returning whatever items the callback leaves.
     */
    static Menu editMenu(EditText field) {
        Menu menu = new RoboMenu(field.getContext());
        menu.add(0, android.R.id.cut, 0, "Cut");
        menu.add(0, android.R.id.copy, 0, "Copy");
        menu.add(0, android.R.id.paste, 0, "Paste");
        field.getCustomSelectionActionModeCallback().onPrepareActionMode(null, menu);
        return menu;
    }
}
