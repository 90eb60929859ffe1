/*
 * Starts a news refetch when the pull list is pulled. It marks the fragment as refreshing, so
 * DefaultNewsCallback later clears the flag and completes the refresh.
 */
package app.listeners;

import app.api.ApiClient;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.custom_views.PullListView;
import com.briletia.msebroker_sgt.activities.fragment.DefaultNewsFragment;

public class DefaultNewsRefreshListener implements PullListView.OnRefreshListener {

    public final DefaultNewsFragment fragment;

    public DefaultNewsRefreshListener(DefaultNewsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        DefaultNewsFragment fragment = this.fragment;
        fragment.isRefreshing = true;
        String key = fragment.getString(R.string.bursa_key_item);
        // newsKey is set before the fetch because the reply parser reads it from the fragment.
        fragment.newsKey = key;
        ApiClient apiClient = new ApiClient(fragment.activity, 0);
        apiClient.fetchNews(key, new DefaultNewsCallback(fragment));
    }
}
