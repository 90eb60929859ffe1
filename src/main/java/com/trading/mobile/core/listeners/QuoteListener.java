/*
 * Opens a new MarketSummaryFragment when the header's index quote is tapped, passing 1 and false
 * to openFragment.
 */
package com.trading.mobile.core.listeners;

import android.view.View;

import com.briletia.msebroker_sgt.activities.fragment.DashboardFragment;
import com.briletia.msebroker_sgt.activities.fragment.MarketSummaryFragment;

/** A tap on the header's index quote opens the market summary screen. */
public class QuoteListener implements View.OnClickListener {
    public final DashboardFragment dashboard;

    public QuoteListener(DashboardFragment dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public void onClick(View view) {
        // When the activity is null, the tap does nothing.
        if (dashboard.activity != null) {
            dashboard.activity.openFragment(new MarketSummaryFragment(), 1, false);
        }
    }
}
