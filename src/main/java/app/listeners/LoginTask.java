/*
 * Run with the raw login reply as its only argument. The background step only splits the reply,
 * and onPostExecute does all the work on the main thread. A successful reply fills AccountInfo,
 * stores the user id and session id, keeps the next trade date, and hands the account, trade date
 * and server time to the activity before onLoginSuccess. Any other reply shows a message, clears
 * the password and moves focus back to the user id.
 */
package app.listeners;

import android.os.AsyncTask;

import app.data.models.AccountInfo;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.LoginFragment;

/**
 * Reads the login reply (format in BrokerStub): "0|sid|userId|accountName|brokerId|clientCode|clientId|
 * accountId|stopLimitFlag|tradeDate|serverTime|nextTradeDate" stores the session and opens the
 * dashboard; "1|message" shows the message.
 */
public class LoginTask extends AsyncTask<String, Void, String[]> {
    public final LoginFragment fragment;

    public LoginTask(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected String[] doInBackground(String... replies) {
        // The -1 limit keeps empty fields, so "0|sid||..." still yields twelve entries and the
        // indexes stay fixed.
        return replies[0].trim().split("\\|", -1);
    }

    @Override
    protected void onPostExecute(String[] fields) {
        MainActivity activity = fragment.activity;
        if (!fragment.isAdded() || activity == null) {
            return;
        }
        // All twelve fields are needed; a "0" reply with fewer counts as a failure.
        if (fields.length >= 12 && fields[0].equals("0")) {
            AccountInfo account = new AccountInfo();
            account.userId = fields[2];
            account.accountName = fields[3];
            account.brokerId = fields[4];
            account.clientCode = fields[5];
            account.clientId = fields[6];
            account.accountId = fields[7];
            account.stopLimitFlag = fields[8];
            // Saved before onLoginSuccess, so whatever that opens can already read the session.
            fragment.preferenceStore.saveLogin(account.userId, fields[1]);
            fragment.preferenceStore.preferences.edit().putString("next_trade_date", fields[11]).apply();
            if (fragment.rememberMeCheck.isChecked()) {
                fragment.preferenceStore.setRememberedUserId(account.userId);
            }
            activity.setAccountInfo(account);
            activity.currentTradeDate = fields[9];
            // Long.parseLong throws on a non-numeric time field, and by then the session has
            // already been saved.
            activity.serverTime = Long.parseLong(fields[10]);
            activity.onLoginSuccess();
        } else {
            // For "1|Wrong password" the text after the bar is shown; an empty or unrecognised
            // reply shows server_error.
            fragment.showMessage(fields.length > 1 && fields[0].equals("1") ? fields[1] : fragment.getString(R.string.server_error));
            fragment.passwordInput.setText("");
            fragment.userIdInput.requestFocus();
        }
    }
}
