/*
 * Applies the filter chosen in the settlement filter dialog. data[0] becomes the label and data[1]
 * the selected contract type, and the listing then shows either every item or only the items of
 * that type. The dialog is dismissed after each selection, including a null one.
 */
package app.listeners;

import app.ui.dialogs.SelectionDialog;

import com.briletia.msebroker_sgt.activities.api.parser.gson.SettlementInfoItem;
import com.briletia.msebroker_sgt.activities.fragment.SettlementListingFragment;

import java.util.ArrayList;

public class SettlementFilterCallback implements SelectionDialog.Listener {

    public final SettlementListingFragment fragment;

    public SettlementFilterCallback(SettlementListingFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onItemSelected(final int type, final String[] data) {
        if (data != null) {
            fragment.filterLabel.setText(data[0]);
            fragment.selectedType = data[1];

            ArrayList<SettlementInfoItem> filteredList = new ArrayList<>();
            if (SettlementListingFragment.settlementItems != null && SettlementListingFragment.settlementItems.size() >= 0) {

                if (!fragment.selectedType.equals("ALL")) {
                    // Filtering always starts from the static settlementItems, not from the list
                    // currently shown, so switching from one type to another works. Each item's
                    // contractType must be non-null.
                    for (SettlementInfoItem item : SettlementListingFragment.settlementItems) {
                        if (item.contractType.equals(fragment.selectedType))
                            filteredList.add(item);
                    }

                    fragment.adapter.items = filteredList;
                    fragment.adapter.prepareItems();
                    fragment.adapter.notifyDataSetChanged();
                } else {
                    fragment.showAllItems();
                }
            }
        }

        fragment.filterDialog.dismiss();
    }

    @Override
    public void onFilter(String code) {

    }
}
