/*
 * Switches the dashboard's live updates as the header ViewPager changes page. Page 0 resumes the
 * dashboard's own updates. Any other page pauses them and resumes the market-summary fragment's
 * updates instead.
 */
package com.trading.mobile.core.listeners;

import android.support.v4.view.ViewPager;

import com.briletia.msebroker_sgt.activities.fragment.DashboardFragment;

/** The indices page runs its updates only while shown; the market summary page asks again when shown. */
public class HeaderPageChangeListener implements ViewPager.OnPageChangeListener {
    public final DashboardFragment dashboard;

    public HeaderPageChangeListener(DashboardFragment dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            dashboard.resumeUpdates();
        } else {
            dashboard.pauseUpdates();
            // The adapter and its fragment must both exist before the summary is resumed;
            // otherwise that page is left with updates paused.
            if (dashboard.headerPagerAdapter != null && dashboard.headerPagerAdapter.mktSummaryFragment != null) {
                dashboard.headerPagerAdapter.mktSummaryFragment.resumeUpdates();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
