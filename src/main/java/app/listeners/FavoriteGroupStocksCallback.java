/*
 * Runs after updateFavoriteGroup from the stock screen. It closes the group picker, shows the
 * stock_added message, parses the returned group list and walks every fragment the activity's
 * manager holds. Each dashboard with a favoriteStore gets addFavoriteGroup for the groups it
 * already stores under the favourite type. Failures and errors go to the stock screen's
 * showFailure.
 */
package app.listeners;

import android.support.v4.app.Fragment;

import app.api.ApiClient;
import app.xmlparse.GroupListParser;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.DashboardFragment;
import com.briletia.msebroker_sgt.activities.fragment.StockFragment;

import java.util.Map;

/**
 * The stock was added to a favourite group (the reply is the group list): the picker closes and the
 * dashboard's rows of stored groups take the groups' current stocks.
 */
public class FavoriteGroupStocksCallback implements ApiClient.Callback {
    public final StockFragment fragment;

    public FavoriteGroupStocksCallback(StockFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(String response) {
        // Detached screens and expired sessions stop here, before the picker or any dashboard is
        // touched.
        if (!fragment.isAdded() || fragment.isSessionExpired(response)) {
            return;
        }
        if (fragment.groupPicker != null) {
            fragment.groupPicker.dismiss();
        }
        fragment.showMessage(fragment.getString(R.string.stock_added));
        GroupListParser parser = new GroupListParser();
        parser.parseGroups(response);
        // More than one dashboard can be updated. Groups a dashboard doesn't already store are
        // skipped, so a group doesn't show up there from this reply alone.
        for (Fragment screen : fragment.activity.getSupportFragmentManager().getFragments()) {
            if (screen instanceof DashboardFragment && ((DashboardFragment) screen).favoriteStore != null) {
                DashboardFragment dashboard = (DashboardFragment) screen;
                for (Map<String, String> group : parser.groups) {
                    if (dashboard.favoriteStore.hasFavoriteGroup(fragment.getString(R.string.type_favorite), group.get("ID"))) {
                        dashboard.addFavoriteGroup(group.get("ID"), group.get("Name"), group.get("Stocks"));
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(String message) {
        // The message and the throwable travel in separate arguments, and the unused one is null.
        fragment.showFailure(message, null);
    }

    @Override
    public void onError(Throwable error) {
        fragment.showFailure(null, error);
    }
}
