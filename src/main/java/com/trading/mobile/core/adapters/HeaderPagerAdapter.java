/*
 * Feeds a two-page header pager: page 0 is a DefaultIndicesFragment and page 1 a
 * DefaultMktSummaryFragment. getItem only creates fresh fragments, while instantiateItem records
 * whichever fragment the manager actually shows and hands quoteListener to the summary page.
 */
package com.trading.mobile.core.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.briletia.msebroker_sgt.activities.fragment.DefaultIndicesFragment;
import com.briletia.msebroker_sgt.activities.fragment.DefaultMktSummaryFragment;
import com.trading.mobile.core.listeners.QuoteListener;

/** The dashboard header: the indices chart page, then the market summary page. */
public class HeaderPagerAdapter extends FragmentPagerAdapter {
    public DefaultIndicesFragment indicesFragment;
    public DefaultMktSummaryFragment mktSummaryFragment;
    public QuoteListener quoteListener;

    public HeaderPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new DefaultIndicesFragment() : new DefaultMktSummaryFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The FragmentManager may return a fragment it already holds instead of calling getItem,
        // so the references are taken here to point at the instances on screen.
        Object page = super.instantiateItem(container, position);
        if (page instanceof DefaultIndicesFragment) {
            indicesFragment = (DefaultIndicesFragment) page;
        } else {
            mktSummaryFragment = (DefaultMktSummaryFragment) page;
            // Copied only when the page is instantiated, so quoteListener must be set before that;
            // a later change does not reach an existing page.
            mktSummaryFragment.quoteListener = quoteListener;
        }
        return page;
    }
}
