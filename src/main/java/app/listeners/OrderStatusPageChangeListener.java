/*
 * Records the selected ViewPager page index in OrderStatusFragment.currentPage; scroll progress
 * and scroll state changes are ignored.
 */
package app.listeners;

import android.support.v4.view.ViewPager;

import com.briletia.msebroker_sgt.activities.fragment.OrderStatusFragment;

public class OrderStatusPageChangeListener implements ViewPager.OnPageChangeListener {

    public final OrderStatusFragment fragment;

    public OrderStatusPageChangeListener(OrderStatusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // position is the zero-based index of the page just selected, and it replaces the stored
        // value on each selection.
        fragment.currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
