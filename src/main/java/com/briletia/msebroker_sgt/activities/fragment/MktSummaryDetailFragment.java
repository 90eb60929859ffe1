/*
 * Builds a plain-text detail of one market-summary row and shows it in a single TextView.
 * newInstance stores midCode and catId as arguments, and onCreateView reads them back. It then
 * calls findRow, which searches the fragments now held by the activity's fragment manager. The
 * result is laid out as a stock or a board, depending on which kind of screen supplied the row.
 * The title field is not assigned in this class; whatever value it holds is put on the activity
 * title at creation and again whenever the fragment is unhidden.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.utils.FormatUtils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.adapters.MarketSummaryAdapter;
import app.model.DetailRow;

import com.briletia.msebroker_sgt.activities.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail of the row whose code (field 6) is midCode, taken from the newest market summary
 * screen holding it: a stock of a board listing (all its figures), or a board with the count of
 * category catId (a MarketSummaryAdapter.CATEGORIES key) and its figures.
 */
public class MktSummaryDetailFragment extends BaseFragment {

    /**
     * Label i of the matching string array is paired with key i, so mkt_board_labels and
     * mkt_stock_labels need at least as many entries as these arrays, in the same order.
     */
    public static final String[] BOARD_KEYS = {"211", "221", "222", "223", "224"};
    /** The first four are prices in thousandths. */
    public static final String[] STOCK_KEYS = {"219", "214", "215", "217", "216", "211", "221", "222", "223"};

    public String title;
    public int midCode;
    public int catId;
    /**
     * Both fields are written only by findRow, and only on a match; stockRow means nothing while
     * row is null.
     */
    public DetailRow row;
    public boolean stockRow;

    public static MktSummaryDetailFragment newInstance(int midCode, int catId) {
        MktSummaryDetailFragment fragment = new MktSummaryDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("midCode", midCode);
        bundle.putInt("catId", catId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** Sets row (null when no screen holds the code) and stockRow. */
    public void findRow() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Walks from the last fragment to the first, so the most recently added screen wins when
        // several hold the same code.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            ArrayList<DetailRow> rows = null;
            if (fragment instanceof MarketSummaryListingFragment) {
                rows = ((MarketSummaryListingFragment) fragment).rows;
            } else if (fragment instanceof MarketSummaryFragment && ((MarketSummaryFragment) fragment).adapter != null) {
                rows = ((MarketSummaryFragment) fragment).adapter.items;
            }
            if (rows != null) {
                for (DetailRow candidate : rows) {
                    // The comparison is on strings: midCode 123 matches "123" but not "0123".
                    if (String.valueOf(midCode).equals(candidate.get("6"))) {
                        row = candidate;
                        stockRow = fragment instanceof MarketSummaryListingFragment;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mktsummary_detail, container, false);
        // The arguments must come from newInstance; a fragment built any other way has no
        // arguments to read here.
        midCode = getArguments().getInt("midCode");
        catId = getArguments().getInt("catId");
        findRow();

        StringBuilder text = new StringBuilder();
        // Only a row found on a listing screen gets the stock layout; a board row, or no row at
        // all, falls through to the board layout.
        if (row != null && stockRow) {
            text.append(row.get("265")).append(" (").append(row.get("6")).append(")\n");
            String[] labels = getResources().getStringArray(R.array.mkt_stock_labels);
            for (int i = 0; i < STOCK_KEYS.length; i++) {
                String value = row.get(STOCK_KEYS[i]);
                // The first four values are parsed as integers and formatted by formatPrice. From
                // index 4 on, the value is printed as it is; for example i=5 prints field "211"
                // unchanged.
                text.append(labels[i]).append(": ").append(i < 4 ? FormatUtils.formatPrice(Integer.parseInt(value)) : value).append('\n');
            }
        } else {
            // Without a row, the board layout still prints the category line, with "-" as its
            // value.
            if (row != null)
                text.append(row.get("265")).append('\n');
            String[] categories = getResources().getStringArray(R.array.mkt_categories);
            // Scans CATEGORIES for the index equal to catId and takes the label at the same index
            // of mkt_categories. If catId is absent, no category line is printed.
            for (int i = 0; i < MarketSummaryAdapter.CATEGORIES.length; i++) {
                if (MarketSummaryAdapter.CATEGORIES[i] == catId)
                    text.append(categories[i]).append(": ").append(row == null ? "-" : row.get(String.valueOf(catId))).append('\n');
            }
            if (row != null) {
                String[] labels = getResources().getStringArray(R.array.mkt_board_labels);
                for (int i = 0; i < BOARD_KEYS.length; i++) {
                    // Each board figure goes through formatDecimal with 0 decimals.
                    text.append(labels[i]).append(": ").append(FormatUtils.formatDecimal(row.get(BOARD_KEYS[i]), 0)).append('\n');
                }
            }
        }
        ((TextView) view.findViewById(R.id.mkt_detail_text)).setText(text);
        activity.titleText.setText(title);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The title TextView belongs to the activity and other screens may overwrite it, so it is
        // restored each time this fragment becomes visible again.
        if (!hidden && activity != null)
            activity.titleText.setText(title);
    }
}
