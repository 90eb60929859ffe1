package app.listeners;

import app.api.ApiClient;
import app.util.JsonHelper;

import com.briletia.msebroker_sgt.activities.api.parser.gson.BankListObject;
import com.briletia.msebroker_sgt.activities.fragment.OfflineDepositFragment;

import java.util.List;

/**
 * Appends each bank to bankList as {description, code, "0"}. Failures and errors are ignored.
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

        BankListObject data = (BankListObject) JsonHelper.getInstance().fromJson(result, BankListObject.class);

        List<BankListObject.BankItem> bankItemList = data.BankItemList;
        // Each response appends again, because the list is not cleared first.
        if (bankItemList != null) {
            for (BankListObject.BankItem item : bankItemList) {
                fragment.bankList.add(new String[]{item.BankCodeDesc, item.BankCode, "0"});
            }
        }
    }
}
