package app.listeners;

import app.model.DetailRow;

import com.briletia.msebroker_sgt.activities.fragment.MarketSummaryListingFragment;

import java.util.Comparator;

/**
 * The listing's default order: by code (field 6) ascending. Field 6 must parse as an int.
 */
public class DefaultSortComparator implements Comparator<DetailRow> {

    public final MarketSummaryListingFragment fragment;

    public DefaultSortComparator(MarketSummaryListingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(DetailRow a, DetailRow b) {
        return Integer.compare(Integer.parseInt(a.get("6")), Integer.parseInt(b.get("6")));
    }
}
