/*
 * Each click builds a fresh news screen, gives the dashboard a new DashboardNewsAdapter tied to
 * it, and opens it through the activity.
 */
package app.listeners;

import android.view.View;

import app.adapters.DashboardNewsAdapter;

import com.briletia.msebroker_sgt.activities.fragment.DashboardFragment;
import com.briletia.msebroker_sgt.activities.fragment.DefaultNewsFragment;

/** Opens the news screen from the dashboard; the news it loads fill the dashboard's news list too. */
public class DashboardNewsListener implements View.OnClickListener {
    public final DashboardFragment fragment;

    public DashboardNewsListener(DashboardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        DefaultNewsFragment news = new DefaultNewsFragment();
        // The adapter is replaced on every click, so the dashboard follows only the news screen
        // opened last.
        fragment.newsAdapter = new DashboardNewsAdapter(news, this);
        fragment.activity.openFragment(news, 4, false);
    }
}
