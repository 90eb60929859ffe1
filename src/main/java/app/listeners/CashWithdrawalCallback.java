/*
 * Handles the cash withdrawal status reply for the offline deposit screen. Each outcome first
 * hides the progress view. An expired session is then passed to the activity, a reply with flag
 * "0" stores the client's trust account on the fragment, and any other reply shows its own message
 * or a generic failure.
 */
package app.listeners;

import android.view.View;

import app.api.ApiClient;
import app.data.DataStore;
import app.util.JsonHelper;

import com.briletia.msebroker_sgt.activities.api.parser.gson.CashWithdrawalStatusObject;
import com.briletia.msebroker_sgt.activities.fragment.OfflineDepositFragment;

public class CashWithdrawalCallback implements ApiClient.Callback {
    public final OfflineDepositFragment fragment;

    public CashWithdrawalCallback(OfflineDepositFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onFailure(String message) {
        fragment.progressView.setVisibility(View.GONE);
        fragment.showMessage("Failed, Please try again.");
    }

    @Override
    public void onError(Throwable e) {
        fragment.progressView.setVisibility(View.GONE);
        fragment.showMessage("Failed, Please try again.");
    }

    @Override
    public void onSuccess(String result) {
        fragment.progressView.setVisibility(View.GONE);
        // An empty reply is ignored once the progress view is hidden, so nothing is shown to the
        // user.
        if (!result.equals("")) {
            if (result.contains("SESSEXPD")) {
                DataStore dataStore = DataStore.getInstance(fragment.activity);
                // The whole reply is stored as the session-expired message before the activity is
                // told that the session ended.
                dataStore.setSessionExpiredMessage(result);

                fragment.activity.onSessionExpired();
            } else {
                CashWithdrawalStatusObject data = (CashWithdrawalStatusObject) JsonHelper.getInstance()
                        .fromJson(result, CashWithdrawalStatusObject.class);

                if (data.responseFlag != null && data.responseFlag.equals("0")) {

                    if (data.clientInfo != null) {
                        // trustAccount keeps its earlier value if the reply has no clientInfo.
                        fragment.trustAccount = data.clientInfo.wTrustAccount;
                    }
                } else if (data.responseMsg != null) {
                    // error
                    fragment.showMessage(data.responseMsg);
                } else {
                    fragment.showMessage("Failed, Please try again.");
                }
            }
        }
    }
}
