/*
 * Exactly one of the two screens is set, chosen by the constructor, and screen() returns whichever
 * it is for the checks both paths share. On success, the dashboard path hands the reply to
 * FavoriteGroupCallback. The stock path instead takes the last parsed group and sends
 * updateFavoriteGroup with action "a", and FavoriteGroupStocksCallback takes that reply. Failures
 * and errors re-enable the open dialog and show the problem on the screen.
 */
package app.listeners;

import app.api.ApiClient;
import app.xmlparse.GroupListParser;

import com.briletia.msebroker_sgt.activities.fragment.BaseFragment;
import com.briletia.msebroker_sgt.activities.fragment.DashboardFragment;
import com.briletia.msebroker_sgt.activities.fragment.FavoriteGroupCallback;
import com.briletia.msebroker_sgt.activities.fragment.StockFragment;

import java.util.Map;

/**
 * The reply to a new favourite group is the group list, the new group last. From the stock screen
 * the stock is then added to the new group; on the dashboard the list is taken in and the picker
 * shown again with the new group.
 */
public class AddFavoriteGroupCallback implements ApiClient.Callback {
    public final StockFragment fragment;
    public final DashboardFragment dashboard;

    public AddFavoriteGroupCallback(StockFragment fragment) {
        this.fragment = fragment;
        this.dashboard = null;
    }

    public AddFavoriteGroupCallback(DashboardFragment dashboard) {
        this.fragment = null;
        this.dashboard = dashboard;
    }

    public BaseFragment screen() {
        return fragment != null ? fragment : dashboard;
    }

    @Override
    public void onSuccess(String response) {
        // Replies that arrive after the screen was detached, or that report an expired session,
        // stop here before any dialog is touched.
        if (!screen().isAdded() || screen().isSessionExpired(response)) {
            return;
        }
        if (dashboard != null) {
            if (dashboard.secondaryDialog != null) {
                dashboard.secondaryDialog.dismiss();
            }
            // The flags (true, false) belong to FavoriteGroupCallback; this callback does nothing
            // more with the reply.
            new FavoriteGroupCallback(dashboard, true, false).onSuccess(response);
            return;
        }
        if (fragment.groupDialog != null) {
            fragment.groupDialog.dismiss();
        }
        GroupListParser parser = new GroupListParser();
        parser.parseGroups(response);
        // With no groups parsed or no stock open there is nothing to add, and the dialog has
        // already been dismissed.
        if (parser.groups.size() > 0 && fragment.stockInfo != null) {
            // The new group is taken to be the last entry; with three groups parsed, that is index
            // 2.
            Map<String, String> group = parser.groups.get(parser.groups.size() - 1);
            new ApiClient(fragment.activity, 1).updateFavoriteGroup(new FavoriteGroupStocksCallback(fragment),
                    group.get("ID"), fragment.stockInfo.stockCode, "a");
        }
    }

    @Override
    public void onFailure(String message) {
        enableInput();
        screen().showFailure(message, null);
    }

    @Override
    public void onError(Throwable error) {
        enableInput();
        screen().showFailure(null, error);
    }

    /**
     * setState(1) unlocks the open dialog so the user can retry; the dashboard's dialog is checked
     * first.
     */
    public void enableInput() {
        if (dashboard != null && dashboard.secondaryDialog != null) {
            dashboard.secondaryDialog.setState(1);
        } else if (fragment != null && fragment.groupDialog != null) {
            fragment.groupDialog.setState(1);
        }
    }
}
