package app.listeners;

import app.api.ApiClient;
import app.util.JsonHelper;

import com.briletia.msebroker_sgt.activities.api.parser.gson.BankListObject;
import com.briletia.msebroker_sgt.activities.fragment.OfflineDepositFragment;

import java.util.List;

/**
 * Fills bankList with each bank as {description, code, "0"}. Failures, errors, and empty or
 * session-expired replies are ignored; the withdrawal status reply handles an expired session.
 */
public class BankListCallback implements ApiClient.Callback {
    public final OfflineDepositFragment fragment;

    public BankListCallback(OfflineDepositFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(String message) {

    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onSuccess(String result) {
        if (result.equals("") || result.contains("SESSEXPD")) {
            return;
        }
        BankListObject data = (BankListObject) JsonHelper.getInstance().fromJson(result, BankListObject.class);

        List<BankListObject.BankItem> bankItemList = data.BankItemList;
        // A new response replaces the banks, so a recreated view does not list them twice.
        if (bankItemList != null) {
            fragment.bankList.clear();
            for (BankListObject.BankItem item : bankItemList) {
                fragment.bankList.add(new String[]{item.BankCodeDesc, item.BankCode, "0"});
            }
        }
    }
}
