/*
 * Compares rows with String.compareTo on field "6", so the order is by character codes: "B10"
 * sorts before "B9", and upper case before lower case.
 */
package app.listeners;

import app.model.DetailRow;

import com.briletia.msebroker_sgt.activities.fragment.MarketSummaryListingFragment;

import java.util.Comparator;

/**
 * The listing's default order: by stock code (field 6), as text.
 */
public class DefaultSortComparator implements Comparator<DetailRow> {

    public final MarketSummaryListingFragment fragment;

    public DefaultSortComparator(MarketSummaryListingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(DetailRow a, DetailRow b) {
        return a.get("6").compareTo(b.get("6"));
    }
}
