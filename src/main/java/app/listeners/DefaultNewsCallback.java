/*
 * Receives the XML news reply for DefaultNewsFragment and, while the fragment is visible, parses
 * it on a new background thread and then updates the list on the UI thread. The parser reads
 * fragment.newsKey, so the caller sets that key before the fetch. The callback also ends a pending
 * pull-to-refresh and, when a news-loaded listener exists, rebinds the dashboard's news list.
 * Failures and errors only show messages.
 */
package app.listeners;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import app.adapters.DashboardNewsAdapter;
import app.adapters.NewsAdapter;
import app.api.ApiClient;
import app.data.DataStore;
import app.xmlparse.XmlNewsParser;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.DashboardFragment;
import com.briletia.msebroker_sgt.activities.fragment.DefaultNewsFragment;

import java.net.SocketTimeoutException;
import java.util.List;

public class DefaultNewsCallback implements ApiClient.Callback {

    public final DefaultNewsFragment fragment;

    public DefaultNewsCallback(DefaultNewsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(final String xmlResponse) {
        // A reply that arrives after the fragment is hidden is dropped, including a
        // session-expired one.
        if (fragment.isVisible()) {
            if (fragment.progressBar != null) fragment.progressBar.setVisibility(View.GONE);
            if (xmlResponse.contains("SESSEXPD")) {
                DataStore dataStore = DataStore.getInstance(fragment.activity);
                dataStore.setSessionExpiredMessage(xmlResponse);

                fragment.activity.onSessionExpired();
            } else {
                // XML parsing runs off the UI thread, and only the resulting item list is handed
                // back through runOnUiThread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        XmlNewsParser newsParser = new XmlNewsParser(xmlResponse, fragment.newsKey, fragment.activity);
                        newsParser.parse();
                        final List items = newsParser.items;

                        Activity activity = fragment.activity;
                        // If fragment.activity is null when parsing ends, the results are dropped
                        // and no UI work is posted.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty result keeps whatever adapter and items the list
                                    // already showed. The adapter is made once and then reused
                                    // through setItems on later replies.
                                    if (items.size() > 0) {
                                        if (fragment.adapter == null)
                                            fragment.adapter = new NewsAdapter(fragment.inflater, items, fragment.activity);
                                        else
                                            fragment.adapter.setItems(items);

                                        fragment.listView.setAdapter(fragment.adapter);
                                    }

                                    // isRefreshing is set by the pull-to-refresh listener.
                                    // Clearing it here, even when no items came back, stops the
                                    // list's refresh indicator.
                                    if (fragment.isRefreshing) {
                                        fragment.isRefreshing = false;
                                        fragment.listView.onRefreshComplete();
                                    }

                                    DefaultNewsFragment.OnNewsLoadedListener listener = fragment.newsLoadedListener;
                                    // The casts require the listener to be a
                                    // DashboardNewsAdapter.NewsLoadedHandler whose adapter's
                                    // listener is a DashboardNewsListener. The dashboard list is
                                    // rebound to its own newsAdapter, not to the items parsed
                                    // here.
                                    if (listener != null) {
                                        // show the loaded news on the dashboard as well
                                        DashboardFragment dashboard = ((DashboardNewsListener) ((DashboardNewsAdapter.NewsLoadedHandler) listener).getAdapter().listener).fragment;
                                        ListView newsListView = dashboard.newsListView;
                                        if (newsListView != null) {
                                            newsListView.setAdapter(dashboard.newsAdapter);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
                thread.start();
            }
        }
    }

    @Override
    public void onFailure(String message) {
        if (fragment.isVisible())
            fragment.showMessage(message);
    }

    @Override
    public void onError(Throwable e) {
        if (fragment.isAdded()) {
            // A timeout shows an alert with the server error text, and any other error shows the
            // no-network message.
            if (e instanceof SocketTimeoutException) {
                fragment.activity.showAlert(fragment.getString(R.string.server_error));
            } else {
                fragment.showMessage(fragment.getString(R.string.no_network));
            }
        }
    }
}
