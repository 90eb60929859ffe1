package app.listeners;

import app.api.ApiClient;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.StockFragment;

/** The stock was added to a favourite group (the reply is the group list): the picker closes. */
public class FavoriteGroupStocksCallback implements ApiClient.Callback {
    public final StockFragment fragment;

    public FavoriteGroupStocksCallback(StockFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(String response) {
        if (!fragment.isAdded() || fragment.isSessionExpired(response)) {
            return;
        }
        if (fragment.groupPicker != null) {
            fragment.groupPicker.dismiss();
        }
        fragment.showMessage(fragment.getString(R.string.stock_added));
    }

    @Override
    public void onFailure(String message) {
        fragment.showFailure(message, null);
    }

    @Override
    public void onError(Throwable error) {
        fragment.showFailure(null, error);
    }
}
