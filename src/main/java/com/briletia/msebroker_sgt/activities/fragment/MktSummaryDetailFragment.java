package com.briletia.msebroker_sgt.activities.fragment;

import a.b.h.d.e0.j;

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
 * One category of a board or sector: its stock count and the row's figures, read from the row
 * with the same code (field 6) in the newest market summary screen that holds one.
 */
public class MktSummaryDetailFragment extends BaseFragment {

    public String title;
    public int midCode;
    public int catId;

    public static MktSummaryDetailFragment newInstance(int midCode, int catId) {
        MktSummaryDetailFragment fragment = new MktSummaryDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("midCode", midCode);
        bundle.putInt("catId", catId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** The newest listing or board row whose field 6 is midCode, or null. */
    public DetailRow findRow() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            ArrayList<DetailRow> rows = null;
            if (f instanceof MarketSummaryListingFragment) {
                rows = ((MarketSummaryListingFragment) f).rows;
            } else if (f instanceof MarketSummaryFragment && ((MarketSummaryFragment) f).adapter != null) {
                rows = ((MarketSummaryFragment) f).adapter.items;
            }
            if (rows != null) {
                for (DetailRow row : rows) {
                    if (String.valueOf(midCode).equals(row.get("6")))
                        return row;
                }
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mktsummary_detail, container, false);
        midCode = getArguments().getInt("midCode");
        catId = getArguments().getInt("catId");

        String label = String.valueOf(catId);
        String[] labels = getResources().getStringArray(R.array.mkt_categories);
        for (int i = 0; i < MarketSummaryAdapter.CATEGORIES.length; i++) {
            if (MarketSummaryAdapter.CATEGORIES[i] == catId)
                label = labels[i];
        }
        StringBuilder text = new StringBuilder();
        DetailRow row = findRow();
        if (row == null) {
            text.append(label).append(": -");
        } else {
            text.append(row.get("265")).append('\n')
                    .append(label).append(": ").append(row.get(String.valueOf(catId))).append('\n')
                    .append(getString(R.string.total_vol)).append(": ").append(j.I(row.get("211"), 0)).append('\n')
                    .append(getString(R.string.total_val)).append(": ").append(j.I(row.get("221"), 0)).append('\n')
                    .append(getString(R.string.total_trans)).append(": ").append(row.get("222"));
        }
        ((TextView) view.findViewById(R.id.mkt_detail_text)).setText(text);
        activity.titleText.setText(title);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && activity != null)
            activity.titleText.setText(title);
    }
}
