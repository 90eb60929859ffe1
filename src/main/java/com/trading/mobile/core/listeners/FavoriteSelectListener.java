/*
 * Reacts to a choice in the favourite-group SelectionDialog, whose rows are string arrays with the
 * group ID at index 1 and a tick flag at index 3. A ticked group is looked up in
 * dashboard.favoriteGroupData, added as a dashboard row and recorded in favoriteStore under the
 * favourite type. An unticked one goes to the list adapter's listener for removal. The "-1" row
 * closes the picker and opens a SecondaryDialog, whose submitted name is sent through ApiClient
 * with AddFavoriteGroupCallback carrying the reply back to the dashboard.
 */
package com.trading.mobile.core.listeners;

import app.api.ApiClient;
import app.dialogs.InputDialog;
import app.listeners.AddFavoriteGroupCallback;
import app.ui.dialogs.SelectionDialog;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.DashboardFragment;
import com.trading.mobile.core.ui.dialogs.SecondaryDialog;

import java.util.Map;

/**
 * The dashboard's group picker: a ticked group becomes a row and is stored, an unticked one is
 * removed; the "-1" row asks a name and creates the group.
 */
public class FavoriteSelectListener implements SelectionDialog.Listener {
    public final DashboardFragment dashboard;

    public FavoriteSelectListener(DashboardFragment dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public void onItemSelected(int position, String[] item) {
        String type = dashboard.getString(R.string.type_favorite);
        // The "-1" check comes first, so the create row is never treated as a tick or an untick,
        // whatever its index 3 holds.
        if (item[1].equals("-1")) {
            dashboard.favoriteGroupDialog.dismiss();
            askGroupName();
        } else if (item[3].equals("1")) {
            if (dashboard.favoriteGroupData != null) {
                // Without group data nothing is added or stored, so the tick has no effect.
                for (Map<String, String> group : dashboard.favoriteGroupData) {
                    if (item[1].equals(group.get("ID"))) {
                        dashboard.addFavoriteGroup(group.get("ID"), group.get("Name"), group.get("Stocks"));
                        dashboard.favoriteStore.addFavorite(type, item[1]);
                    }
                }
            }
        } else if (dashboard.listAdapter != null && dashboard.listAdapter.listener != null) {
            dashboard.listAdapter.listener.onRemove(type, item[1]);
        }
    }

    public void askGroupName() {
        final SecondaryDialog dialog = new SecondaryDialog(dashboard.activity, 1001, "", "");
        dialog.title = dashboard.getString(R.string.add_new_fav_group);
        dialog.listener = new InputDialog.InputListener() {
            @Override
            public void onSubmit(String text) {
                dialog.setState(0);
                // A fresh ApiClient is made for each submission, and the dialog is not dismissed
                // here.
                new ApiClient(dashboard.activity, 1).addFavoriteGroup(new AddFavoriteGroupCallback(dashboard), text);
            }

            @Override
            public void onUpdate(String id, String text) {
            }

            @Override
            public void onRemove(String id, String text) {
            }
        };
        dashboard.secondaryDialog = dialog;
        dialog.show();
    }
}
