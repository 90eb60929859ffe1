/*
 * Opens the detail screen for a tapped row of the market summary listing, passing the row's field
 * 6 as an int code together with the tapped category id.
 */
package app.listeners;

import app.adapters.MarketSummaryRecyclerAdapter;
import app.model.DetailRow;

import com.briletia.msebroker_sgt.activities.fragment.MarketSummaryListingFragment;
import com.briletia.msebroker_sgt.activities.fragment.MktSummaryDetailFragment;

public class MarketSummaryListingClickListener implements MarketSummaryRecyclerAdapter.OnSubItemClickListener {

    public final MarketSummaryListingFragment fragment;

    public MarketSummaryListingClickListener(MarketSummaryListingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSubItemClick(String stockName, int catId, int position) {
        // position indexes fragment.rows. Field 6 must parse as an int, and field 265 gives the
        // row name.
        DetailRow detailRow = fragment.rows.get(position);
        int mid_code = Integer.parseInt(detailRow.get("6"));
        String name = detailRow.get("265");

        MktSummaryDetailFragment detailFragment = MktSummaryDetailFragment.newInstance(mid_code, catId);
        fragment.activity.openFragment(detailFragment, -1, false);
        // The title is set after openFragment and joins both titles; for example, listing "Sector
        // A" and row "Item B" give "Sector A - Item B".
        detailFragment.title = fragment.title + " - " + name;

    }
}
