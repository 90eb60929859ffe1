/*
 * Turns the parallel lists stored in detailRow into one DetailRow per stock. Each row also gets
 * two display columns, "999999" and "999990", chosen by columnMode. The rows are then sorted and
 * handed to the recycler adapter. Taps on header1 cycle the name sort. Taps on header3 cycle the
 * column mode and rebuild the rows. buildRows needs the views and adapter from onCreateView, and
 * detailRow set beforehand. title is shown in the activity's title view when the view is created
 * and when the fragment is shown again.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.utils.FormatUtils;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapters.MarketSummaryRecyclerAdapter;
import app.listeners.DefaultSortComparator;
import app.listeners.MarketSummaryListingClickListener;
import app.model.DetailRow;

import com.briletia.msebroker_sgt.activities.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MarketSummaryListingFragment extends BaseFragment implements View.OnClickListener {

    public MarketSummaryRecyclerAdapter adapter;
    public RecyclerView recyclerView;
    public ArrayList<DetailRow> rows;
    /**
     * Source row whose fields each hold an ArrayList with one entry per stock. While it is null,
     * buildRows leaves rows empty and does not touch the adapter.
     */
    public DetailRow detailRow;

    public TextView secondHeaderText;
    public TextView firstHeaderText;
    public ProgressBar progressBar;
    public String title;
    /**
     * Display mode for the two value columns. It cycles 1004, 1005, 1006: totals, then
     * transactions and buy percentage, then averages.
     */
    public int columnMode = 1004;
    /**
     * 1000 uses DefaultSortComparator. 1001 sorts by "265" ascending and 1002 descending, both
     * ignoring case.
     */
    public int sortState = 1000;
    public String sector;

    public MarketSummaryListingFragment() {

    }

    @Override
    public void onStatusChanged(int status) {

    }

    public void buildRows() {
        // rows is replaced even when detailRow is null. The adapter keeps its old list in that
        // case.
        rows = new ArrayList<>();
        if (detailRow != null) {
            // each field holds one list with a value per stock
            ArrayList securityName = (ArrayList) detailRow.data.get("265");
            ArrayList stockName = (ArrayList) detailRow.data.get("6");
            ArrayList totalVolume = (ArrayList) detailRow.data.get("211");
            ArrayList totalValue = (ArrayList) detailRow.data.get("221");
            ArrayList totalTrans = (ArrayList) detailRow.data.get("222");
            ArrayList buyPerc = (ArrayList) detailRow.data.get("223");
            ArrayList totalOpen = (ArrayList) detailRow.data.get("214");
            ArrayList totalHigh = (ArrayList) detailRow.data.get("215");
            ArrayList totalLow = (ArrayList) detailRow.data.get("217");
            ArrayList totalChangePerc = (ArrayList) detailRow.data.get("216");
            ArrayList totalLast = (ArrayList) detailRow.data.get("219");

            // The size of the "265" list drives the loop. Every other list must have at least that
            // many entries, or get(i) throws.
            for (int i = 0; i < securityName.size(); i++) {
                DetailRow item = new DetailRow();

                // Raw values are stored as strings, except "222", which is formatted, and "223".
                // Both of those require Integer entries because of the casts.
                item.data.put("265", String.valueOf(securityName.get(i)));
                item.data.put("6", String.valueOf(stockName.get(i)));
                item.data.put("211", String.valueOf(totalVolume.get(i)));
                item.data.put("221", String.valueOf(totalValue.get(i)));
                item.data.put("222", FormatUtils.formatNumber((Integer) totalTrans.get(i)));
                item.data.put("223", ((Integer) buyPerc.get(i)).toString());
                item.data.put("214", String.valueOf(totalOpen.get(i)));
                item.data.put("215", String.valueOf(totalHigh.get(i)));
                item.data.put("217", String.valueOf(totalLow.get(i)));
                item.data.put("219", String.valueOf(totalLast.get(i)));
                item.data.put("216", String.valueOf(totalChangePerc.get(i)));

                // The header texts are set inside the loop, once per row, to the same strings.
                // With zero rows they keep their previous text.
                if (columnMode == 1004) {
                    firstHeaderText.setText(getResources().getString(R.string.total_vol));
                    secondHeaderText.setText(getResources().getString(R.string.total_val));

                    // The totals are formatted with 0 decimal places and stored under the two
                    // display keys the adapter shows.
                    String formattedVolume = FormatUtils.formatDecimal(String.valueOf(totalVolume.get(i)), 0);
                    item.data.put("999999", formattedVolume);
                    String formattedValue = FormatUtils.formatDecimal(String.valueOf(totalValue.get(i)), 0);
                    item.data.put("999990", formattedValue);
                } else if (columnMode == 1005) {
                    firstHeaderText.setText(getString(R.string.total_trans));
                    secondHeaderText.setText(getString(R.string.buy_perc));
                    String formattedTrans = FormatUtils.formatNumber((Integer) totalTrans.get(i));
                    item.data.put("999999", formattedTrans);
                    String formattedBuyPerc = FormatUtils.formatPercent(String.valueOf(buyPerc.get(i)));
                    item.data.put("999990", formattedBuyPerc);
                } else if (columnMode == 1006) {
                    firstHeaderText.setText(getString(R.string.avg_vol));
                    secondHeaderText.setText(getString(R.string.avg_val));

                    String volumeText = String.valueOf(totalVolume.get(i));
                    String transText = String.valueOf(totalTrans.get(i));
                    // Example: a volume of 10000 over 40 transactions gives 250.0. With no
                    // transactions the average volume is 0, as the average value below.
                    double averageVolume = Double.parseDouble(transText) == 0 ? 0 : Double.parseDouble(volumeText) / Double.parseDouble(transText);
                    String averageVolumeText = String.valueOf(averageVolume);
                    averageVolumeText = FormatUtils.formatDecimal(averageVolumeText, 2);

                    // Grouping commas are stripped so Double.valueOf can parse the text. For
                    // example, "1,234.50" becomes "1234.50", Math.round gives 1235, and
                    // formatShort formats that.
                    if (averageVolumeText.contains(",")) {
                        averageVolumeText = averageVolumeText.replace(",", "");
                    }

                    int roundedVolume = (int) Math.round(Double.valueOf(averageVolumeText));
                    averageVolumeText = String.valueOf(roundedVolume);
                    averageVolumeText = FormatUtils.formatShort(averageVolumeText);

                    String valueText = String.valueOf(totalValue.get(i));
                    String valueTransText = String.valueOf(totalTrans.get(i));
                    double averageValue = 0;
                    double value = Double.parseDouble(valueText);
                    double transactions = Double.parseDouble(valueTransText);
                    // With no transactions the average value stays 0. Its text stays "0" unless the
                    // average is positive.
                    if (transactions != 0) {
                        averageValue = value / transactions;
                    }

                    String averageValueText = "0";
                    if (averageValue > 0) {
                        averageValueText = String.valueOf(averageValue);
                        // A positive average is formatted with 0 decimals, and its commas are
                        // stripped before formatShort, matching the volume path above.
                        averageValueText = FormatUtils.formatDecimal(averageValueText, 0);
                        if (averageValueText.contains(",")) {
                            averageValueText = averageValueText.replace(",", "");
                        }
                    }


                    averageValueText = FormatUtils.formatShort(averageValueText);
                    item.data.put("999999", averageVolumeText);
                    item.data.put("999990", averageValueText);
                }

                rows.add(item);
            }

            // A rebuild in a non-default sort state reapplies that order through sortRows, so
            // switching columns keeps the user's ordering.
            if (sortState == 1000) {
                if (rows != null) {
                    Collections.sort(rows, new DefaultSortComparator(this));
                }
            } else {
                sortRows(sortState);
            }

            // The adapter gets the new list and is set on the RecyclerView again on each build.
            // The progress bar is hidden once rows exist.
            adapter.items = rows;
            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Any action other than 1001 sorts descending and sets the state to 1002. The adapter is
     * refreshed only if it still exists.
     */
    public void sortRows(int action) {
        if (rows != null) {
            if (action == 1001) {
                sortState = 1001;
                Collections.sort(rows, new Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        DetailRow baseA = (DetailRow) a;
                        DetailRow baseB = (DetailRow) b;
                        String val1 = baseA.get("265");
                        String val2 = baseB.get("265");
                        // compareToIgnoreCase orders "abc" before "ABD" and treats "Abc" and "abc"
                        // as equal.
                        return val1.compareToIgnoreCase(val2);
                    }
                });
            } else {
                sortState = 1002;
                Collections.sort(rows, new Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        DetailRow baseA = (DetailRow) a;
                        DetailRow baseB = (DetailRow) b;
                        String val1 = baseA.get("265");
                        String val2 = baseB.get("265");
                        return val2.compareToIgnoreCase(val1);
                    }
                });
            }

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // From the default state the first tap sorts ascending. Later taps only reverse the list,
        // so the state goes 1000, 1001, 1002, 1001. header2 is registered too, but its taps match
        // neither branch and do nothing.
        if (view.getId() == R.id.header1) {
            if (sortState == 1000) {
                sortRows(1001);
            } else if (sortState == 1001) {
                sortState = 1002;
                Collections.reverse(rows);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                sortState = 1001;
                Collections.reverse(rows);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } else if (view.getId() == R.id.header3) {
            // cycle through the column modes
            if (columnMode == 1004) {
                columnMode = 1005;
            } else if (columnMode == 1005) {
                columnMode = 1006;
            } else if (columnMode == 1006) {
                columnMode = 1004;
            }
            // buildRows recreates and re-sorts rows. The adapter then gets the new columnMode
            // along with the new list.
            buildRows();

            if (adapter != null) {
                adapter.columnMode = columnMode;
                adapter.items = rows;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mktsummary_listing, container, false);

        if (getArguments() != null) {
            // The sector argument is read before the adapter is built, because the adapter takes
            // it in its constructor.
            sector = getArguments().getString("sector");
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.mylist);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        RelativeLayout headerView = (RelativeLayout) view.findViewById(R.id.header1);
        RelativeLayout headerView2 = (RelativeLayout) view.findViewById(R.id.header2);
        RelativeLayout headerView3 = (RelativeLayout) view.findViewById(R.id.header3);
        firstHeaderText = (TextView) view.findViewById(R.id.h3row1);
        secondHeaderText = (TextView) view.findViewById(R.id.h3row2);
        headerView.setOnClickListener(this);
        headerView2.setOnClickListener(this);
        headerView3.setOnClickListener(this);
        // The adapter is created here but only attached to the RecyclerView by buildRows.
        adapter = new MarketSummaryRecyclerAdapter(activity, sector);
        adapter.listener = new MarketSummaryListingClickListener(this);
        activity.titleText.setText(title);

        return view;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            if (activity != null) {
                // The title is restored when the fragment is shown again. activity is null once
                // the view is destroyed, so the check skips that case.
                activity.titleText.setText(title);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
        // The data references are cleared and the adapter detached before the activity reference
        // is dropped.
        rows = null;
        detailRow = null;
        recyclerView.setAdapter(null);
        activity = null;
        preferenceStore = null;
    }
}
