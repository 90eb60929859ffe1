/*
 * Turns the column-wise market summary in fragment.summaryData into one DetailRow per sector and
 * hands the rows to the fragment's list on the UI thread. Each key of summaryData.values holds a
 * list indexed by sector, so the names under "265" decide the row count and every other list must
 * be at least that long. The first run creates the adapter and its category click handler, and
 * later runs only swap the items.
 */
package app.listeners;

import android.app.Activity;

import app.utils.FormatUtils;
import app.adapters.MarketSummaryAdapter;
import app.model.DetailRow;

import com.briletia.msebroker_sgt.activities.fragment.MarketSummaryFragment;
import com.briletia.msebroker_sgt.activities.fragment.MktSummaryDetailFragment;

import java.util.ArrayList;

public class MarketSummaryLoader implements Runnable {

    public final MarketSummaryFragment fragment;

    public MarketSummaryLoader(MarketSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Rows go into a new list that reaches the adapter only after it is complete, so the UI
        // never sees a half-built list.
        final ArrayList<DetailRow> result = new ArrayList<>();

        // With no summaryData, nothing is posted and the list keeps its current rows. With
        // summaryData but no "265" names, an empty list is posted.
        if (fragment.summaryData != null) {
            ArrayList<?> names = (ArrayList<?>) fragment.summaryData.values.get("265");
            ArrayList<?> sector_code = (ArrayList<?>) fragment.summaryData.values.get("6");

            ArrayList<?> total_vol = (ArrayList<?>) fragment.summaryData.values.get("211");
            ArrayList<?> total_val = (ArrayList<?>) fragment.summaryData.values.get("221");
            // Lists cast to Integer must hold Integer values, since the code below unboxes them or
            // passes them to formatNumber.
            ArrayList<Integer> total_traded = (ArrayList<Integer>) fragment.summaryData.values.get("222");
            ArrayList<Integer> total_deal = (ArrayList<Integer>) fragment.summaryData.values.get("223");
            ArrayList<?> up_down = (ArrayList<?>) fragment.summaryData.values.get("224");
            ArrayList<Integer> obv_up = (ArrayList<Integer>) fragment.summaryData.values.get("214");
            ArrayList<Integer> obv_down = (ArrayList<Integer>) fragment.summaryData.values.get("215");
            ArrayList<Integer> obv_notrade = (ArrayList<Integer>) fragment.summaryData.values.get("217");
            ArrayList<Integer> pb_up = (ArrayList<Integer>) fragment.summaryData.values.get("216");
            ArrayList<Integer> pb_down = (ArrayList<Integer>) fragment.summaryData.values.get("219");

            if (names != null) {
                for (int i = 0; i < names.size(); i++) {
                    String t_sector_code;
                    String t_totalvol;
                    String t_totalval;
                    String t_totaltraded;
                    String t_totaldeal;
                    String t_up_down;
                    String t_obvup;
                    String t_obvdown;
                    String t_obvnotrade;
                    String t_pbup;
                    String t_pbdown;
                    String t_obvall;

                    DetailRow detailRow = new DetailRow();
                    String t_name = String.valueOf(names.get(i));
                    detailRow.values.put("265", t_name);

                    // Sector code, value and volume are stored as String.valueOf of the raw
                    // values, without formatting.
                    t_sector_code = String.valueOf(sector_code.get(i));
                    detailRow.values.put("6", t_sector_code);

                    t_totalval = String.valueOf(total_val.get(i));
                    detailRow.values.put("221", t_totalval);

                    t_totalvol = String.valueOf(total_vol.get(i));
                    detailRow.values.put("211", t_totalvol);

                    // Counts are formatted by FormatUtils.formatNumber and stored as strings under their own keys.
                    t_totaltraded = FormatUtils.formatNumber(total_traded.get(i));
                    detailRow.values.put("222", t_totaltraded);

                    t_totaldeal = FormatUtils.formatNumber(total_deal.get(i));
                    detailRow.values.put("223", t_totaldeal);

                    // Key "224" goes through formatDecimal with 0 as its second argument, not
                    // through formatNumber.
                    t_up_down = FormatUtils.formatDecimal(String.valueOf(up_down.get(i)), 0);
                    detailRow.values.put("224", t_up_down);

                    t_obvup = FormatUtils.formatNumber(obv_up.get(i));
                    detailRow.values.put("214", t_obvup);

                    t_obvdown = FormatUtils.formatNumber(obv_down.get(i));
                    detailRow.values.put("215", t_obvdown);

                    t_obvnotrade = FormatUtils.formatNumber(obv_notrade.get(i));
                    detailRow.values.put("217", t_obvnotrade);

                    t_pbup = FormatUtils.formatNumber(pb_up.get(i));
                    detailRow.values.put("216", t_pbup);

                    t_pbdown = FormatUtils.formatNumber(pb_down.get(i));
                    detailRow.values.put("219", t_pbdown);


                    // Key "999888" holds the sum of the five counts under 214, 215, 217, 216 and
                    // 219, taken from the raw ints before formatting. For example, 3, 2, 1, 4 and
                    // 5 give 15, which is stored as formatNumber(15).
                    int allobv = obv_up.get(i);
                    allobv+=obv_down.get(i);
                    allobv+=obv_notrade.get(i);

                    allobv+=pb_up.get(i);
                    allobv+=pb_down.get(i);

                    t_obvall = FormatUtils.formatNumber(allobv);
                    detailRow.values.put("999888", t_obvall);

                    result.add(detailRow);
                }
            }

            Activity activity = fragment.activity;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Adapter creation and the item swap both happen inside this runnable on
                        // the UI thread.
                        if (fragment.adapter == null) {
                            fragment.adapter = new MarketSummaryAdapter(fragment.activity.getLayoutInflater(), result, fragment.activity);
                            fragment.listView.setAdapter(fragment.adapter);
                            // The click handler is attached once, with the first adapter, and
                            // reads fragment.adapter.items at click time, so after a swap it uses
                            // the newest rows. Field 6 must parse as an int, and the title comes
                            // from fragment.sectorNames at the same position.
                            fragment.adapter.categoryClickListener = new MarketSummaryAdapter.OnCategoryClickListener() {
                                @Override
                                public void onCategoryClick(int position, int categoryId) {
                                    String id = String.valueOf(fragment.adapter.items.get(position).values.get("6"));

                                    MktSummaryDetailFragment detailFragment = MktSummaryDetailFragment.newInstance(Integer.parseInt(id), categoryId);
                                    fragment.activity.openFragment(detailFragment, -1, false);
                                    detailFragment.title = fragment.sectorNames[position];
                                }
                            };
                        } else {
                            // Replacing the items and calling notifyDataSetChanged keeps the same
                            // adapter, so its click handler and the list binding stay in place.
                            fragment.adapter.items = result;
                            fragment.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
