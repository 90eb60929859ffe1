/*
 * Lists news in a pull-to-refresh list with a progress view. The fetch starts as soon as the view
 * is built. The callback and the refresh listener are both handed this fragment, whose fields are
 * public, so they can act on the list, adapter and progress view when the reply arrives.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapters.NewsAdapter;
import app.api.ApiClient;
import app.listeners.DefaultNewsCallback;
import app.listeners.DefaultNewsRefreshListener;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.custom_views.PullListView;

/**
 * News of one provider (newsKey: Researches, DJNews or MasaNews, default MasaNews), fetched when the
 * view is created and on pull to refresh; DefaultNewsCallback parses and shows the reply.
 */
public class DefaultNewsFragment extends BaseFragment {

    public String newsKey;
    public View progressBar;
    public NewsAdapter adapter;
    public LayoutInflater inflater;
    public PullListView listView;
    public boolean isRefreshing;
    public OnNewsLoadedListener newsLoadedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_default_news, container, false);
        progressBar = view.findViewById(R.id.news_progress);
        listView = (PullListView) view.findViewById(R.id.news_list);
        listView.setOnRefreshListener(new DefaultNewsRefreshListener(this));
        // newsKey must be set before the view is built; if it is left null, the bursa_key_item
        // string is used.
        if (newsKey == null)
            newsKey = getString(R.string.bursa_key_item);
        // Runs on every view creation, so coming back to the screen fetches the news again.
        new ApiClient(activity, 0).fetchNews(newsKey, new DefaultNewsCallback(this));
        return view;
    }

    /** Set by the dashboard (DashboardNewsAdapter.NewsLoadedHandler) to show the loaded news there too. */
    public interface OnNewsLoadedListener {
    }
}
