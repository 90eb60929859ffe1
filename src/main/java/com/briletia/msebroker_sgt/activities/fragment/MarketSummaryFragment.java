/*
 * Shows a headline value and its change for the item in the activity's item store whose "264"
 * field is "FBM KLCI". The text is colored by the sign of the change and animated when the value
 * moves. After each update it starts MarketSummaryLoader on a new thread with this fragment.
 * onCreateView binds the list and the two headline views, then runs updateSummary with the store's
 * selected item. A null summary sends the activity back.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.utils.FormatUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.MarketSummaryAdapter;
import app.listeners.MarketSummaryItemClickListener;
import app.listeners.MarketSummaryLoader;
import app.model.DetailRow;
import app.utils.ViewUtils;

import com.briletia.msebroker_sgt.activities.R;

public class MarketSummaryFragment extends BaseFragment {

    public ListView listView;
    public String[] sectorNames = {"All", "Main", "Ace", "Leap"};
    public DetailRow summaryData;
    public TextView priceText;
    public TextView priceStatText;
    /**
     * Formatted "28" value from the last update. It stays null until the first matching item is
     * seen.
     */
    public String previousPrice;

    public MarketSummaryFragment() {
    }

    @Override
    public void onStatusChanged(int status) {

    }

    /**
     * Does nothing when the fragment is not added. A null summary calls onBackPressed. Otherwise
     * the summary is stored and every ordered item is scanned, and each match rewrites the same
     * two views, so the last match wins.
     */
    public void updateSummary(DetailRow summary) {
        if (isAdded()) {
            if (summary != null) {
                summaryData = summary;
                activity.itemStore.getOrderedItems();

                for (DetailRow item : activity.itemStore.getOrderedItems()) {

                    if (item.get("264").equals("FBM KLCI")) {
                        // animate only when the index value moved since the last update
                        if (previousPrice == null) {
                            // The first value is only recorded, so the first update never
                            // animates.
                            previousPrice = FormatUtils.formatPrice((Integer) item.data.get("28"));
                        } else {
                            String current = FormatUtils.formatPrice((Integer) item.data.get("28"));
                            // The texts are compared as floats. previousPrice is replaced, and the
                            // animation played, only when the values differ.
                            if (Float.parseFloat(previousPrice) != Float.parseFloat(current)) {
                                previousPrice = current;
                                Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_down);
                                // The same Animation instance, with its duration set to 500 ms,
                                // starts on both views so they slide together.
                                anim.setDuration(500);
                                priceText.startAnimation(anim);
                                priceStatText.startAnimation(anim);
                            }
                        }

                        priceText.setText(FormatUtils.formatPrice((Integer) item.data.get("28")));
                        // When "28" is 0, the headline shows the "24" value instead and the change
                        // shows "-".
                        if ((Integer) item.data.get("28") == 0) {
                            priceText.setText(FormatUtils.formatPrice((Integer) item.data.get("24")));
                            priceStatText.setText("-");
                        } else {
                            priceStatText.setText(FormatUtils.formatChange((Integer) item.data.get("28"), (Integer) item.data.get("24")));

                            // A change formatted as "0.000" is also shown as "-", so it takes the
                            // unchanged color below.
                            if (priceStatText.getText().equals("0.000")) {
                                priceStatText.setText("-");
                            }
                        }

                        // The sign of the change text picks the color for both views. For example,
                        // "-1.250" gives the down color, "0.500" the up color, and "-" or zero the
                        // unchanged color.
                        if (!priceStatText.getText().equals("-")) {
                            if (Double.parseDouble(priceStatText.getText().toString()) < 0) {
                                priceText.setTextColor(ViewUtils.getAttrColor(activity, R.attr.down_text_color));
                                priceStatText.setTextColor(ViewUtils.getAttrColor(activity, R.attr.down_text_color));
                            } else if (Double.parseDouble(priceStatText.getText().toString()) > 0) {
                                priceText.setTextColor(ViewUtils.getAttrColor(activity, R.attr.up_text_color));
                                priceStatText.setTextColor(ViewUtils.getAttrColor(activity, R.attr.up_text_color));
                            } else {
                                priceText.setTextColor(ViewUtils.getAttrColor(activity, R.attr.unchange_text_color));
                                priceStatText.setTextColor(ViewUtils.getAttrColor(activity, R.attr.unchange_text_color));
                            }
                        } else {
                            priceText.setTextColor(ViewUtils.getAttrColor(activity, R.attr.unchange_text_color));
                            priceStatText.setTextColor(ViewUtils.getAttrColor(activity, R.attr.unchange_text_color));
                        }
                    }
                }

                // Each update starts another loader thread, so repeated updates can run loaders at
                // the same time.
                new Thread(new MarketSummaryLoader(this)).start();
            } else {
                activity.onBackPressed();
            }
        }
    }

    public MarketSummaryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_market_summary_main, container, false);
        listView = (ListView) view.findViewById(R.id.marketList);
        listView.setOnItemClickListener(new MarketSummaryItemClickListener(this));
        priceText = (TextView) view.findViewById(R.id.price);
        priceStatText = (TextView) view.findViewById(R.id.priceStat);

        // selectedItem may be null, and in that case updateSummary calls onBackPressed.
        if (activity.itemStore != null) {
            updateSummary(activity.itemStore.selectedItem);
        }


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        summaryData = null;
        adapter = null;
        // The adapter is detached from the list before the activity reference is cleared.
        listView.setAdapter(null);
        activity = null;
        preferenceStore = null;
    }
}
