/*
 * Handles taps on the dashboard list and the choice made in the "add" picker that a tap can open.
 * A view tagged with a StockInfo opens StockFragment at once. Other positions are mapped onto
 * dashboard.favoriteGroups, and a row whose type is not the add type goes to the adapter's
 * listener with its group ID. The add row builds picker rows of name, ID and two "0" flags.
 * onItemSelected then adds the chosen order-status or portfolio row, records it in favoriteStore
 * and loads its data.
 */
package com.trading.mobile.core.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.socket.models.StockInfo;
import app.ui.dialogs.SelectionDialog;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.DashboardFragment;
import com.briletia.msebroker_sgt.activities.fragment.StockFragment;

import java.util.ArrayList;
import java.util.Map;

/**
 * Taps on the dashboard list: a stock line (tagged with its StockInfo) opens StockFragment, a row
 * goes to the list's ActionListener, and the "add" item offers the group picker and the order-status
 * and portfolio rows not yet shown.
 */
public class ItemClickListener implements AdapterView.OnItemClickListener, SelectionDialog.Listener {
    public final DashboardFragment dashboard;

    public ItemClickListener(DashboardFragment dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view.getTag() instanceof StockInfo) {
            dashboard.activity.openFragment(StockFragment.newInstance((StockInfo) view.getTag()), -1, false);
            return;
        }
        // List header views take the first positions, so they are subtracted. With one header, tap
        // position 3 maps to favoriteGroups index 2, and a tap on the header gives -1 and is
        // ignored.
        int index = position - ((ListView) parent).getHeaderViewsCount();
        if (dashboard.favoriteGroups == null || index < 0 || index >= dashboard.favoriteGroups.size()) {
            return;
        }
        Map<String, String> item = dashboard.favoriteGroups.get(index);
        // The type is read under the key from R.string.fav_type. The comparison is called on the
        // type_add string, so a row with no type counts as a normal row instead of throwing.
        if (!dashboard.getString(R.string.type_add).equals(item.get(dashboard.getString(R.string.fav_type)))) {
            if (dashboard.listAdapter.listener != null) {
                dashboard.listAdapter.listener.onRowClick(index, item.get(dashboard.getString(R.string.fav_group_id)));
            }
            return;
        }
        ArrayList<String[]> rows = new ArrayList<String[]>();
        // The favourite-group row is always offered, with an empty ID; the other two rows appear
        // only while their item is not yet on the dashboard.
        rows.add(new String[]{dashboard.getString(R.string.favorite_group), "", "0", "0"});
        if (!dashboard.favoriteStore.hasFavoriteType(dashboard.getString(R.string.type_vieworders))) {
            rows.add(new String[]{dashboard.getString(R.string.order_status), dashboard.getString(R.string.order_id), "0", "0"});
        }
        if (!dashboard.hasPortfolioGroup()) {
            rows.add(new String[]{dashboard.getString(R.string.portfolio), dashboard.getString(R.string.pf_id), "0", "0"});
        }
        // When order status and portfolio are both already shown, only the favourite-group row is
        // left, so the picker is skipped and the group list loads directly.
        if (rows.size() == 1) {
            dashboard.loadFavoriteGroups(false, true);
            return;
        }
        dashboard.favoriteGroupDialog = new SelectionDialog(dashboard.activity, rows, this, false);
        dashboard.favoriteGroupDialog.show();
    }

    @Override
    public void onItemSelected(int position, String[] item) {
        // The picker is dismissed first, whatever was chosen.
        dashboard.favoriteGroupDialog.dismiss();
        if (item[1].equals(dashboard.getString(R.string.order_id))) {
            dashboard.addOrderStatusItem();
            dashboard.favoriteStore.addFavorite(dashboard.getString(R.string.type_vieworders), "");
            dashboard.loadOrderStatus();
        } else if (item[1].equals(dashboard.getString(R.string.pf_id))) {
            dashboard.addPortfolioItem();
            dashboard.favoriteStore.addFavorite(dashboard.getString(R.string.type_portfolio), "");
            dashboard.loadPortfolios();
        } else {
            dashboard.loadFavoriteGroups(false, true);
        }
    }
}
