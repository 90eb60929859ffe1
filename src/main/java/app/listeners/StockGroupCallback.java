/*
 * Handles a pick from StockFragment's favorite group list. The entry whose code is "-1" opens an
 * input dialog for a new group name. Any other entry sends an update with that group, the current
 * stock code and the flag "a".
 */
package app.listeners;

import android.view.WindowManager;

import app.api.ApiClient;
import app.ui.dialogs.SelectionDialog;
import app.dialogs.InputDialog;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.StockFragment;

public class StockGroupCallback implements SelectionDialog.Listener {

    public final StockFragment fragment;

    public StockGroupCallback(StockFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onItemSelected(int position, String[] data) {
        // data must not be null here, and data[1] holds the group code.
        if (data[1].equals("-1")) {
            fragment.groupDialog =  new InputDialog(fragment.activity, 1001, "", "");
            fragment.groupDialog.title = fragment.getString(R.string.add_new_fav_group);
            fragment.groupDialog.listener = new InputDialog.InputListener() {
                @Override
                public void onSubmit(String text) {
                    StockFragment fragment = StockGroupCallback.this.fragment;
                    if (fragment.groupDialog != null) {
                        // The dialog is set to state 0 before the request is sent, and
                        // AddFavoriteGroupCallback receives the reply.
                        fragment.groupDialog.setState(0);
                    }

                    ApiClient apiClient = new ApiClient(fragment.activity, 1);
                    apiClient.addFavoriteGroup(new AddFavoriteGroupCallback(fragment), text);
                }

                @Override
                public void onUpdate(String id, String text) {

                }

                @Override
                public void onRemove(String id, String text) {

                }
            };
            // The soft keyboard is asked to show with the dialog so the name can be typed at once.
            fragment.groupDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            fragment.groupDialog.show();
        } else {
            String group = data[1];

            StockFragment fragment = this.fragment;
            // Without stockInfo, no request is sent.
            if (fragment.stockInfo != null) {
                ApiClient apiClient = new ApiClient(fragment.activity, 1);
                apiClient.updateFavoriteGroup(new FavoriteGroupStocksCallback(fragment), group, fragment.stockInfo.stockCode, "a");

            }
        }
    }
}
