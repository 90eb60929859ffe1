/*
 * Checks the news screen against the broker stub: openNews reaches it through menu item 4 and
 * waits for its adapter, and the first test compares each row with titles, dates and stock names
 * parsed from a direct call to the stub's news service. pull fakes a drag by sending a down and an
 * up event at two heights, so the same list can be pulled too little and then far enough to
 * refresh. The last test drives a DefaultNewsCallback directly to cover an empty reply, a failure
 * message, two kinds of network error and an expired session.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.listeners.DefaultNewsCallback;
import app.ui.dialogs.MessageDialog;
import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.Harness;
import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DefaultNewsFragmentTest {

    static DefaultNewsFragment openNews(MainActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(4);
        Harness.idle();
        DefaultNewsFragment news = (DefaultNewsFragment) Harness.current(activity);
        // The news load is asynchronous; an adapter on the list marks its first reply as shown.
        Harness.waitFor("the news", () -> news.listView.getAdapter() != null);
        return news;
    }

    static void pull(View list, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time and x, and only y changes: a 5-pixel pull does not start
        // a refresh while a 395-pixel pull does.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, to, 0));
    }

    @Test
    public void newsMenuShowsTheNewsAndPullRefreshesThem() throws Exception {
        MainActivity activity = Harness.loggedIn();
        DefaultNewsFragment news = openNews(activity);
        assertEquals("News", activity.titleText.getText().toString());
        assertEquals(View.GONE, news.progressBar.getVisibility());
        String xml = PaymentFragmentTest.call("news", "sid", PreferenceStore.getInstance(activity).getSessionId(), "key", "MasaNews");
        // Non-greedy groups make each match stop at its own closing tag, so match n lines up with
        // row n in reply order.
        Matcher title = Pattern.compile("<title>(.*?)</title><date>(.*?)</date><stockName>(.*?)</stockName>").matcher(xml);
        int n = 0;
        for (; title.find(); n++) {
            View row = news.adapter.getView(n, null, news.listView);
            assertEquals(title.group(1), ((TextView) row.findViewById(R.id.news_title)).getText().toString());
            // The info line joins the date, a fixed source label and the stock name, with two
            // spaces on each side of the label.
            assertEquals(title.group(2) + "  Bursa Malaysia  " + title.group(3),
                    ((TextView) row.findViewById(R.id.news_info)).getText().toString());
        }
        assertTrue(n > 0);
        assertEquals(n, news.listView.getAdapter().getCount());

        List<?> shown = news.adapter.items;
        pull(news.listView, 5, 10);
        assertFalse(news.isRefreshing);
        pull(news.listView, 5, 400);
        assertTrue(news.isRefreshing);
        Harness.waitFor("the refresh", () -> !news.listView.refreshing);
        assertFalse(news.isRefreshing);
        // A finished refresh swaps in a new item list of the same size rather than refilling the
        // shown one.
        assertNotSame(shown, news.adapter.items);
        assertEquals(n, news.listView.getAdapter().getCount());
    }

    @Test
    public void dashboardNewsLinkOpensTheNewsAndListsThemOnTheDashboard() throws Exception {
        MainActivity activity = Harness.loggedIn();
        DashboardFragment dashboard = (DashboardFragment) Harness.current(activity);
        dashboard.getView().findViewById(R.id.dashboard_news).performClick();
        Harness.idle();
        DefaultNewsFragment news = (DefaultNewsFragment) Harness.current(activity);
        Harness.waitFor("the dashboard's news", () -> dashboard.newsListView.getAdapter() != null);
        // The dashboard's own news list is filled from the same load and shows as many items as
        // the news screen.
        assertSame(dashboard.newsAdapter, dashboard.newsListView.getAdapter());
        assertTrue(news.adapter.getCount() > 0);
        assertEquals(news.adapter.getCount(), dashboard.newsListView.getAdapter().getCount());
        activity.onBackPressed();
        Harness.idle();
        assertSame(dashboard, Harness.current(activity));
    }

    @Test
    public void emptyRepliesKeepTheListAndFailuresAreShown() throws Exception {
        MainActivity activity = Harness.loggedIn();
        DefaultNewsFragment news = openNews(activity);
        DefaultNewsCallback callback = new DefaultNewsCallback(news);
        List<?> shown = news.adapter.items;
        // The flag is set first so the wait below can see the callback clear it.
        news.isRefreshing = true;
        callback.onSuccess("<News></News>");
        Harness.waitFor("the empty parse", () -> !news.isRefreshing);
        // An empty reply clears the refreshing flag but leaves the same list object in place.
        assertSame(shown, news.adapter.items);
        assertEquals(shown.size(), news.listView.getAdapter().getCount());

        callback.onFailure("News service busy.");
        assertEquals("News service busy.", ShadowToast.getTextOfLatestToast());
        callback.onError(new IOException("reset"));
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        callback.onError(new SocketTimeoutException());
        // SocketTimeoutException is itself an IOException, yet it yields a dialog with the server
        // error instead of the no-network toast, so the callback tells the timeout apart.
        assertEquals(activity.getString(R.string.server_error), ((MessageDialog) ShadowDialog.getLatestDialog()).message);

        // A reply starting with SESSEXPD sends the app back to the login screen.
        callback.onSuccess("SESSEXPD|Your session has expired.");
        Harness.waitFor("the login screen", () -> Harness.current(activity) instanceof LoginFragment);
    }
}
