/*
 * Mirrors the news screen's own adapter into the dashboard. Count, items and views are all
 * delegated to newsFragment.adapter, so both lists show the same rows through the same binding.
 * The constructor installs a NewsLoadedHandler on the fragment, which replaces any listener the
 * fragment already had.
 */
package app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.listeners.DashboardNewsListener;

import com.briletia.msebroker_sgt.activities.fragment.DefaultNewsFragment;

/**
 * The dashboard's news list: shows the rows that the news screen has loaded. Its NewsLoadedHandler
 * is the news screen's newsLoadedListener, so DefaultNewsCallback re-binds the dashboard list.
 */
public class DashboardNewsAdapter extends BaseAdapter {
    public DashboardNewsListener listener;
    public DefaultNewsFragment newsFragment;

    public DashboardNewsAdapter(DefaultNewsFragment newsFragment, DashboardNewsListener listener) {
        this.newsFragment = newsFragment;
        this.listener = listener;
        newsFragment.newsLoadedListener = new NewsLoadedHandler();
    }

    @Override
    public int getCount() {
        // Until the news screen has built its adapter, the list is empty. getItem and getView
        // assume that adapter exists, which holds whenever this count was positive.
        return newsFragment.adapter == null ? 0 : newsFragment.adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return newsFragment.adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return newsFragment.adapter.getView(position, convertView, parent);
    }

    /**
     * It is an inner class, so getAdapter returns the very dashboard adapter that created it.
     */
    public class NewsLoadedHandler implements DefaultNewsFragment.OnNewsLoadedListener {
        public DashboardNewsAdapter getAdapter() {
            return DashboardNewsAdapter.this;
        }
    }
}
