/*
 * Drives the dashboard screen: a list whose header is a pager of index and market-summary pages,
 * whose rows are favourite groups, order status and portfolio entries with an add row kept last,
 * and whose footer shows news. Stored favourites from FavoritesStore are matched by ID against the
 * server group list in favoriteGroupData, and matching groups plus up to five portfolio stocks are
 * subscribed through SocketManager. Network replies are parsed on worker threads and applied on
 * the UI thread only while activity is non-null. Showing the fragment subscribes with mode 1 when
 * streaming, otherwise 2. suspendUpdates always sends mode 0, while hiding and onDestroyView send
 * it only when streaming, and onDestroyView then nulls the fields.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.utils.FormatUtils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.trading.mobile.core.adapters.HeaderPagerAdapter;
import com.trading.mobile.core.adapters.OrderStatusUpdateTask;
import com.trading.mobile.core.adapters.QuoteUpdateTask;
import com.trading.mobile.core.adapters.SnapshotUpdateTask;
import com.trading.mobile.core.adapters.StockListAdapter;
import app.adapters.DashboardNewsAdapter;
import app.api.ApiClient;
import app.listeners.DashboardNewsListener;
import com.trading.mobile.core.api.parser.OrderStatusParser;
import app.favorites.FavoritesStore;
import com.trading.mobile.core.listeners.FavoriteSelectListener;
import com.trading.mobile.core.listeners.HeaderPageChangeListener;
import com.trading.mobile.core.listeners.ItemClickListener;
import com.trading.mobile.core.listeners.QuoteListener;
import app.model.DetailRow;
import app.data.DataStore;
import app.socket.SocketManager;
import app.ui.LoadingOverlay;
import com.trading.mobile.core.ui.dialogs.SecondaryDialog;
import app.ui.dialogs.SelectionDialog;
import app.utils.PreferenceStore;
import app.utils.ViewUtils;
import app.xmlparse.GroupListParser;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;
import com.viewpagerindicator.CirclePageIndicator;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends BaseFragment {

    public static final int defaultValue = 0;
    public HeaderPagerAdapter headerPagerAdapter;
    public ListView listView;
    public ViewPager headerPager;
    public CirclePageIndicator pageIndicator;
    public View headerView;
    public StockListAdapter listAdapter;
    public FavoritesStore favoriteStore;
    /**
     * Codes of the dashboard stocks subscribed under request id 9999998. loadPortfolios replaces
     * the list with at most five codes and onDestroyView nulls it, so every reader checks for null
     * first.
     */
    public ArrayList<String> subscribedCodes = new ArrayList<String>();
    /**
     * Rows shown by listAdapter. The row whose type is type_add is kept last, so a size of 1 means
     * no other row has been added yet.
     */
    public List<Map<String, String>> favoriteGroups;
    /**
     * One row per dashboard stock, nine strings each, built in loadPortfolios and handed with
     * snapshot quotes to SnapshotUpdateTask.
     */
    public List<String[]> stockRows;
    public List<String> stockCodes;
    public GroupListParser groupCache;
    public LoadingOverlay loadingDialog;
    /**
     * Server group list, read through the keys "ID", "Name" and "Stocks". FavoriteGroupParser
     * assigns it from the shared GroupListParser cache.
     */
    public List<Map<String, String>> favoriteGroupData;
    public SelectionDialog favoriteGroupDialog;
    public SecondaryDialog secondaryDialog;
    /**
     * Set by suspendUpdates and cleared when a portfolio reply arrives. While it is set, quotes
     * carrying request id 9999998 are dropped.
     */
    public boolean updatesSuspended = false;
    public LayoutInflater inflater;
    public ListView newsListView;
    public DashboardNewsAdapter newsAdapter;

    @Override
    public void resumeUpdates() {
        // The indices page is refreshed only while it is added, and its web view reloads the
        // bundled intraday page, whose update interval hiding or onDestroyView stopped.
        if (headerPagerAdapter != null) {
            DefaultIndicesFragment indicesFragment = headerPagerAdapter.indicesFragment;
            if (indicesFragment != null && indicesFragment.isAdded()) {
                indicesFragment.refreshData();
                if (indicesFragment.webView != null) {
                    indicesFragment.webView.loadUrl("file:///android_asset/mobile_mchart/indices_index_intra.html");
                }
            }

            DefaultMktSummaryFragment mktSummaryFragment = headerPagerAdapter.mktSummaryFragment;
            if (mktSummaryFragment != null) {
                mktSummaryFragment.resumeUpdates();
            }
        }
    }

    @Override
    public void pauseUpdates() {
        // Only the indices page gets a pause call; the market summary page, resumed in
        // resumeUpdates, is not touched here.
        if (headerPagerAdapter != null) {
            DefaultIndicesFragment indicesFragment = headerPagerAdapter.indicesFragment;
            if (indicesFragment != null) {
                indicesFragment.pauseUpdates();
            }
        }
    }

    @Override
    public void refresh(int mode) {
        // All sends are skipped while the fragment is hidden, detached or has no activity, since
        // the socket calls below need activity and onDestroyView nulls it.
        if (!isAdded() || activity == null || isHidden() || isDetached())
            return;

        // The order-status row reloads only when DataStore already caches at least one order; a
        // missing or empty cache sends no request.
        if (favoriteStore != null && favoriteStore.hasFavoriteType(getString(R.string.type_vieworders))) {
            if (activity != null && DataStore.getInstance(activity).getOrderResponse() != null
                    && DataStore.getInstance(activity).getOrderResponse().getOrders() != null
                    && DataStore.getInstance(activity).getOrderResponse().getOrders().size() > 0) {

                loadOrderStatus();
            }
        }

        if(favoriteStore != null){
            try {
                JSONArray array = favoriteStore.getFavorites();
                if (array != null) {
                    // Each stored favourite of type favorite is paired with the server group of
                    // the same ID, and that group's stocks are sent with the caller's mode. Stored
                    // favourites with no server match send nothing.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        if (jsonObject.getString(getString(R.string.fav_type)).equals(getString(R.string.type_favorite))) {
                            if (favoriteGroupData != null) {
                                for (int j = 0; j < favoriteGroupData.size(); j++) {
                                    Map<String, String> group = favoriteGroupData.get(j);

                                    if (jsonObject.getString(getString(R.string.fav_group_id)).equals(group.get("ID"))) {
                                        String request = FormatUtils.subscribeGroup(group.get("ID"), group.get("Stocks"), mode);
                                        SocketManager.getInstance(activity).sendMessage(request);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSONException ends the group loop early, but the stock subscription below
                // still runs.
                e.printStackTrace();
            }
            // This sits inside the favoriteStore check, so without a store the dashboard stocks
            // are not resubscribed either.
            if(subscribedCodes != null && subscribedCodes.size() > 0) {
                subscribeStocks(subscribedCodes, mode);
            }
        }
    }

    public boolean hasPortfolioGroup() {
        return favoriteStore != null && favoriteStore.hasFavoriteType(getString(R.string.type_portfolio));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the support library's child fragment manager through reflection
        try {
            // Clearing the support Fragment's private child manager makes the next
            // getChildFragmentManager call build a new one when the fragment is attached again. If
            // the field cannot be found or set, onDetach throws a RuntimeException.
            java.lang.reflect.Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        this.inflater = inflater;

        // Shared parser instance; FavoriteGroupParser parses into it and takes its groups from it.
        groupCache = GroupListParser.getInstance();

        listView = (ListView) view.findViewById(R.id.widgetView);
        listView.setScrollingCacheEnabled(false);

        headerView = inflater.inflate(R.layout.dashboard_headerpager, listView, false);
        headerPager = (ViewPager) headerView.findViewById(R.id.defaultPage);
        // Keeps one page on each side of the current page alive, so neighbouring header pages are
        // not rebuilt on each swipe.
        headerPager.setOffscreenPageLimit(1);

        pageIndicator = (CirclePageIndicator) headerView.findViewById(R.id.titles);
        pageIndicator.setRadius((int) getResources().getDimension(R.dimen._4sdp));
        pageIndicator.setStrokeColor(0);
        pageIndicator.setPageColor(ViewUtils.getAttrColor(activity, R.attr.unselected_indicator));
        pageIndicator.setFillColor(ViewUtils.getAttrColor(activity, R.attr.unchange_text_color));

        favoriteStore = FavoritesStore.getInstance(activity);

        // Uses the child manager, so the header pages belong to this fragment and are dropped with
        // it when onDetach resets that manager.
        headerPagerAdapter = new HeaderPagerAdapter(getChildFragmentManager());
        headerPager.setAdapter(headerPagerAdapter);
        pageIndicator.setViewPager(headerPager);
        favoriteGroups = new ArrayList<Map<String, String>>();

        // Seeds the list with the lone add row. The add methods insert before it, and
        // FavoriteGroupUiUpdater fills the list only while it is the only entry.
        HashMap<String, String> addItem = new HashMap<String, String>();
        addItem.put(getString(R.string.fav_type), getString(R.string.type_add));
        favoriteGroups.add(addItem);

        listAdapter = new StockListAdapter(activity, activity.getLayoutInflater(), favoriteGroups);
        // Header and footer are added before setAdapter. The false flag makes them unselectable,
        // and list positions count the header.
        listView.addHeaderView(headerView, null, false);
        View newsView = inflater.inflate(R.layout.dashboard_news, listView, false);
        newsListView = (ListView) newsView.findViewById(R.id.dashboard_news_list);
        newsView.findViewById(R.id.dashboard_news).setOnClickListener(new DashboardNewsListener(this));
        listView.addFooterView(newsView, null, false);
        listView.setAdapter(listAdapter);
        // Asynchronous: FavoriteGroupCallback fills the rows later, parsing on a background
        // thread, without resubscribing groups or opening the dialog.
        loadFavoriteGroups(false, false);
        headerPager.addOnPageChangeListener(new HeaderPageChangeListener(this));
        listView.setOnItemClickListener(new ItemClickListener(this));
        // Must come after listAdapter is created, because it writes the listener onto the adapter.
        bindFavoriteListener();

        headerPagerAdapter.quoteListener = new QuoteListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view's JavaScript update timer is stopped and its socket bridge removed before
        // the pager drops its adapter.
        if (headerPagerAdapter != null) {
            DefaultIndicesFragment indicesFragment = headerPagerAdapter.indicesFragment;
            if (indicesFragment != null) {
                if (indicesFragment.webView != null) {
                    indicesFragment.webView.loadUrl("javascript:stopUpdateInterval()");
                    indicesFragment.webView.removeJavascriptInterface("WebSocketFactory");
                }
            }
            headerPagerAdapter = null;
            headerPager.setAdapter(null);
        }

        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();

        if (favoriteGroupDialog != null && favoriteGroupDialog.isShowing())
            favoriteGroupDialog.dismiss();

        if (secondaryDialog != null && secondaryDialog.isShowing())
            secondaryDialog.dismiss();

        // Mode 0 messages go out only in streaming mode. They must be sent before activity and
        // preferenceStore are nulled below, because both are used to send them.
        if (subscribedCodes != null && subscribedCodes.size() > 0) {
            if (preferenceStore != null && preferenceStore.getMode().equals(getString(R.string.streaming))) {
                subscribeStocks(subscribedCodes, 0);
            }
        }

        try {
            JSONArray array = favoriteStore.getFavorites();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    if (jsonObject.getString(getString(R.string.fav_type)).equals(getString(R.string.type_favorite))) {
                        if (favoriteGroupData != null) {
                            for (int j = 0; j < favoriteGroupData.size(); j++) {
                                Map<String, String> group = favoriteGroupData.get(j);

                                if (jsonObject.getString(getString(R.string.fav_group_id)).equals(group.get("ID"))) {
                                    // Same pairing as in refresh, but every matching group is sent
                                    // with mode 0.
                                    String request = FormatUtils.subscribeGroup(group.get("ID"), group.get("Stocks"), 0);
                                    if (preferenceStore != null) {
                                        if (preferenceStore.getMode().equals(getString(R.string.streaming))) {
                                            SocketManager.getInstance(activity).sendMessage(request);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The list is cleared in place as well as dropped, so any other holder of the same
            // list also sees it empty.
            if (favoriteGroupData != null && favoriteGroupData.size() > 0)
                favoriteGroupData.clear();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null activity is what the worker tasks check: OrderStatusParseTask,
        // FavoriteGroupParser and the portfolio task skip their UI step when they read it as null.
        favoriteGroupData = null;
        subscribedCodes = null;
        favoriteGroups = null;
        stockCodes = null;
        stockRows = null;
        listAdapter = null;
        listView = null;
        headerPager = null;
        pageIndicator = null;
        headerView = null;
        favoriteStore = null;
        groupCache = null;
        loadingDialog = null;
        favoriteGroupDialog = null;
        secondaryDialog = null;
        inflater = null;
        activity = null;
        preferenceStore = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            // Showing reloads the group list with refreshStocks set, so FavoriteGroupCallback
            // parses before returning and resubscribes each stored group. It then reloads orders
            // and resubscribes the stocks with mode 1 when streaming, otherwise 2.
            if (!hidden) {
                loadFavoriteGroups(true, false);
                loadOrderStatus();
                if (subscribedCodes != null && subscribedCodes.size() > 0) {
                    subscribeStocks(subscribedCodes, preferenceStore.getMode().equals(getString(R.string.streaming)) ? 1 : 2);
                }
            } else {
                // Hiding repeats onDestroyView's teardown without nulling fields, so the same
                // views and stores are reused on the next show.
                if (headerPagerAdapter != null) {
                    DefaultIndicesFragment indicesFragment = headerPagerAdapter.indicesFragment;
                    if (indicesFragment != null) {
                        if (indicesFragment.webView != null) {
                            indicesFragment.webView.loadUrl("javascript:stopUpdateInterval()");
                            indicesFragment.webView.removeJavascriptInterface("WebSocketFactory");
                        }
                    }
                }
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                if (favoriteGroupDialog != null && favoriteGroupDialog.isShowing())
                    favoriteGroupDialog.dismiss();

                if (secondaryDialog != null && secondaryDialog.isShowing())
                    secondaryDialog.dismiss();

                if (favoriteGroupData != null) {
                    if (favoriteStore != null) {
                        try {
                            JSONArray array = favoriteStore.getFavorites();
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    if (jsonObject.getString(getString(R.string.fav_type)).equals(getString(R.string.type_favorite))) {
                                        for (int j = 0; j < favoriteGroupData.size(); j++) {
                                            Map<String, String> group = favoriteGroupData.get(j);

                                            if (jsonObject.getString(getString(R.string.fav_group_id)).equals(group.get("ID"))) {
                                                String request = FormatUtils.subscribeGroup(group.get("ID"), group.get("Stocks"), 0);
                                                if (preferenceStore != null) {
                                                    if (preferenceStore.getMode().equals(getString(R.string.streaming))) {
                                                        SocketManager.getInstance(activity).sendMessage(request);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Emptied here; the reload on the next show assigns favoriteGroupData
                            // afresh.
                            if (favoriteGroupData != null && favoriteGroupData.size() > 0)
                                favoriteGroupData.clear();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(subscribedCodes != null && subscribedCodes.size() > 0) {
                    if (preferenceStore != null) {
                        if (preferenceStore.getMode().equals(getString(R.string.streaming))) {
                            subscribeStocks(subscribedCodes, 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in either branch is printed and swallowed, leaving the rest of that
            // branch undone.
            e.printStackTrace();
        }
    }

    public void loadOrderStatus() {
        // Fetched lazily because onDestroyView nulls it, and this method is reached from refresh,
        // onHiddenChanged and FavoriteGroupUiUpdater.
        if (preferenceStore == null)
            preferenceStore = PreferenceStore.getInstance(activity);

        // Without a session carrying both a client id and an account id, no request is sent and
        // the current order rows stay as they are.
        if (activity == null || activity.getSession() == null || activity.getSession().clientId == null || activity.getSession().accountId == null)
            return;

        ApiClient client = new ApiClient(activity, 1);
        client.requestOrderStatus(activity.getSession(), preferenceStore.getSessionId(), "0", "6", new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                if (isAdded()) {
                    // A blank body is ignored, leaving the current rows in place.
                    if (response.trim().equals(""))
                        return;

                    // A reply containing SESSEXPD counts as an expired session: the full text is
                    // stored for the activity and nothing is parsed.
                    if (response.contains("SESSEXPD")) {
                        DataStore.getInstance(activity).setSessionExpiredMessage(response);
                        activity.onSessionExpired();
                    } else {
                        // Parsing moves to a new thread; the result comes back to the UI thread
                        // through runOnUiThread.
                        new Thread(new OrderStatusParseTask(response)).start();
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (isAdded()) {
                    showMessage(message);
                }
            }

            @Override
            public void onError(Throwable error) {
                if (isAdded()) {
                    // A timeout gives a short toast, and every other error shows the no-network
                    // message.
                    if (error instanceof SocketTimeoutException) {
                        activity.showToast(getString(R.string.connection_timeout));
                    } else {
                        String message = getString(R.string.no_network);
                        showMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Parses one order-status reply, caches it in DataStore, then on the UI thread hands at most
     * five orders to the list adapter.
     */
    private class OrderStatusParseTask implements Runnable {
        private String response;
        private OrderStatusParser parser;

        public OrderStatusParseTask(String response) {
            this.response = response;
        }

        @Override
        public void run() {
            parser = new OrderStatusParser(response);
            parser.parse();
            // Cached like OrderStatusFragment's load: refresh and the group list reload from it.
            DataStore.getInstance(activity).setOrderResponse(new DataStore.OrderResponse(parser.orders));

            // If the view was destroyed during parsing, activity is null and the result is
            // dropped. It is read once, as the UI thread may null it at any time.
            MainActivity activity = DashboardFragment.this.activity;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A count of zero still sends an empty list to OrderStatusUpdateTask, so
                        // the row is updated with no orders.
                        if (parser.count > 0) {
                            List<OrderStatusModel> orders = parser.orders;

                            ArrayList<OrderStatusModel> orderList = new ArrayList<OrderStatusModel>();

                            if (orders != null) {
                                for (int i = 0; i < orders.size(); i++) {
                                    OrderStatusModel order = orders.get(i);
                                    orderList.add(order);
                                }

                                // Only the five most recent orders are shown on the dashboard
                                if (orderList.size() > 5) {
                                    // Removes from the end: with 8 orders remainSize is 3, so
                                    // indices 7, 6 and 5 go and 0 to 4 stay.
                                    int remainSize = orderList.size() - 5;

                                    for (int i = 0; i < remainSize; i++) {
                                        orderList.remove(orderList.size() - 1);
                                    }
                                }
                            }

                            if (listAdapter != null) {
                                // OrderStatusUpdateTask gets the new orderList, not the parser's
                                // list, so the trim above leaves the cached orders whole. The
                                // adapter update runs on one more thread.
                                Runnable orderStatusUpdate = new OrderStatusUpdateTask(listAdapter, orderList);
                                Thread orderStatusThread = new Thread(orderStatusUpdate);
                                orderStatusThread.start();
                            }
                        } else {
                            if (listAdapter != null) {
                                ArrayList<OrderStatusModel> orderList = new ArrayList<OrderStatusModel>();

                                Runnable orderStatusUpdate = new OrderStatusUpdateTask(listAdapter, orderList);
                                Thread orderStatusThread = new Thread(orderStatusUpdate);
                                orderStatusThread.start();
                            }
                        }
                    }
                });
            }
        }
    }

    public void loadPortfolios() {
        if (activity.getSession() == null)
            return;

        ApiClient api = new ApiClient(activity, 1);
        api.requestPortfolios(activity.getSession().accountId, activity.getSession().clientId, "a", new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                if (isAdded()) {
                    if (response.trim().equals(""))
                        return;

                    // Any non-blank reply, including an expired-session one, lifts the suspension
                    // set by suspendUpdates, so snapshot quotes are applied again.
                    updatesSuspended = false;

                    if (response.contains("SESSEXPD")) {
                        DataStore.getInstance(activity).setSessionExpiredMessage(response);
                        activity.onSessionExpired();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DataStore manager = DataStore.getInstance(activity);
                                // parseStockCodes fills DataStore.stockCodes, and this fragment
                                // keeps the same list, one comma-separated line per stock.
                                manager.parseStockCodes(response);
                                stockCodes = manager.stockCodes;

                                MainActivity activity = DashboardFragment.this.activity;
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // An empty result leaves the previous rows and
                                            // subscription as they were.
                                            if (stockCodes == null || stockCodes.size() <= 0)
                                                return;

                                            stockRows = new ArrayList<String[]>();
                                            subscribedCodes = new ArrayList<String>();

                                            if (stockCodes != null) {
                                                int currentIndex = 0;
                                                for (String line : stockCodes) {
                                                    // Only the first five lines become rows, though
                                                    // every line is counted. For "C1,N,Q,12.5" the row
                                                    // is {"N", "12.500", "Q", five empty strings, "C1"},
                                                    // and "C1" is subscribed.
                                                    if (currentIndex < 5) {
                                                        String[] segment = line.split(",");
                                                        stockRows.add(new String[]{segment[1],
                                                                String.format("%.3f", Double.parseDouble(segment[3])),
                                                                segment[2], "", "", "", "", "", segment[0]});
                                                        subscribedCodes.add(segment[0]);
                                                    }
                                                    currentIndex++;
                                                }

                                                if (subscribedCodes != null && subscribedCodes.size() > 0) {
                                                    if (preferenceStore != null) {
                                                        // Mode 1 when the preference is streaming, otherwise
                                                        // 2. Without preferenceStore the rows are built but
                                                        // nothing is subscribed.
                                                        int mode = preferenceStore.getMode().equals(getString(R.string.streaming)) ? 1 : 2;
                                                        subscribeStocks(subscribedCodes, mode);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (isAdded()) {
                    showMessage(message);
                }
            }

            @Override
            public void onError(Throwable error) {
                if (isAdded()) {
                    if (error instanceof SocketTimeoutException) {
                        activity.showToast(getString(R.string.connection_timeout));
                    } else {
                        String message = getString(R.string.no_network);
                        showMessage(message);
                    }
                }
            }
        });
    }

    public void suspendUpdates() {
        // Sends mode 0 for the dashboard stocks whatever the streaming preference, then passes a
        // null model and null rows to SnapshotUpdateTask on a new thread.
        updatesSuspended = true;
        if (subscribedCodes != null && subscribedCodes.size() > 0) {
            subscribeStocks(subscribedCodes, 0);
        }

        if (listAdapter != null) {
            Runnable snapshotUpdate = new SnapshotUpdateTask(listAdapter, null, null);
            Thread updateThread = new Thread(snapshotUpdate);
            updateThread.start();
        }
    }

    public void handleQuoteUpdate(DetailRow model) {
        // Quotes that arrive while the fragment is detached, or with no model, are ignored.
        if (!isAdded())
            return;

        if (model == null)
            return;

        // Field "66" holds the request id; 9999998 is the id used by subscribeStocks
        Integer id = (Integer) model.values.get("66");
        if (id == 9999998) {
            // Only snapshot quotes for the dashboard stocks are dropped while suspended; quotes
            // with other ids are still applied.
            if (updatesSuspended)
                return;

            if (listAdapter != null) {
                // Each quote starts its own thread, and stockRows goes with the model to
                // SnapshotUpdateTask.
                Runnable snapshotUpdate = new SnapshotUpdateTask(listAdapter, model, stockRows);
                Thread snapshotThread = new Thread(snapshotUpdate);
                snapshotThread.start();
            }
        } else {
            if (listAdapter != null) {
                Runnable quoteUpdate = new QuoteUpdateTask(listAdapter, model);
                Thread quoteThread = new Thread(quoteUpdate);
                quoteThread.start();
            }
        }
    }

    /**
     * Builds the portfolio row and places it before the trailing add row. Unlike addFavoriteGroup,
     * it looks for no existing row, so each call adds one more.
     */
    public final void addPortfolioItem() {
        HashMap<String, String> portfolioItem = new HashMap<String, String>();
        portfolioItem.put(getString(R.string.fav_type), getString(R.string.type_portfolio));
        portfolioItem.put(getString(R.string.portfolio_name), getString(R.string.portfolio));
        portfolioItem.put(getString(R.string.portfolio_id), getString(R.string.pf_id));

        if (favoriteGroups == null)
            favoriteGroups = new ArrayList<Map<String, String>>();

        // With only the add row, index 0 and size - 1 are the same, so [add] becomes [portfolio,
        // add], while [A, add] becomes [A, portfolio, add].
        if (favoriteGroups.size() == 1) {
            favoriteGroups.add(0, portfolioItem);
        } else {
            favoriteGroups.add(favoriteGroups.size() - 1, portfolioItem);
        }

        if (listAdapter != null) {
            // The adapter is pointed at the list again and the listener rebound, so clicks and
            // removals see the new row.
            listAdapter.items = favoriteGroups;
            listAdapter.notifyDataSetChanged();

            bindFavoriteListener();
        }
    }

    /**
     * Same placement as addPortfolioItem, for the single order-status row; each call adds one more
     * row.
     */
    public final void addOrderStatusItem() {
        HashMap<String, String> viewOrderItem = new HashMap<String, String>();
        viewOrderItem.put(getString(R.string.fav_type), getString(R.string.type_vieworders));
        viewOrderItem.put(getString(R.string.view_order_name), getString(R.string.order_status));
        viewOrderItem.put(getString(R.string.view_order_id), getString(R.string.order_id));

        if (favoriteGroups == null)
            favoriteGroups = new ArrayList<Map<String, String>>();

        if (favoriteGroups.size() == 1) {
            favoriteGroups.add(0, viewOrderItem);
        } else {
            favoriteGroups.add(favoriteGroups.size() - 1, viewOrderItem);
        }

        if (listAdapter != null) {
            listAdapter.items = favoriteGroups;
            listAdapter.notifyDataSetChanged();

            bindFavoriteListener();
        }
    }

    /**
     * When a row with this group id exists, only its stocks are replaced and its name and position
     * are kept. Otherwise a new row goes before the add row. In both cases the group's stocks are
     * then subscribed.
     */
    public final void addFavoriteGroup(String id, String name, String stocks) {
        boolean isExist = false;
        HashMap<String, String> favMap = new HashMap<String, String>();
        favMap.put(getString(R.string.fav_type), getString(R.string.type_favorite));
        favMap.put(getString(R.string.fav_group_id), id);
        favMap.put(getString(R.string.fav_group_name), name);
        favMap.put(getString(R.string.fav_group_stocks), stocks);

        if (favoriteGroups != null) {
            for (int i = 0; i < favoriteGroups.size(); i++) {
                Map<String, String> group = favoriteGroups.get(i);
                if (group.get(getString(R.string.fav_group_id)) != null
                        && group.get(getString(R.string.fav_group_id)).equals(id)) {
                    group.put(getString(R.string.fav_group_stocks), stocks);
                    isExist = true;
                    break;
                }
            }
        }

        if (!isExist) {
            if (favoriteGroups == null)
                favoriteGroups = new ArrayList<Map<String, String>>();

            // The "add" item always stays last in the list
            if (favoriteGroups.size() == 1) {
                favoriteGroups.add(0, favMap);
            } else {
                favoriteGroups.add(favoriteGroups.size() - 1, favMap);
            }
        }

        if (listAdapter != null) {
            listAdapter.items = favoriteGroups;
            listAdapter.notifyDataSetChanged();

            bindFavoriteListener();
        }

        if (preferenceStore != null) {
            int mode = preferenceStore.getMode().equals(getString(R.string.streaming)) ? 1 : 2;
            // Streaming gives mode 1, otherwise 2. Nothing is sent without preferenceStore or with
            // a null or empty stocks string.
            if (stocks != null && stocks.length() > 0) {
                String request = null;
                try {
                    request = FormatUtils.subscribeGroup(id, stocks, mode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A JSONException leaves request null, so nothing is sent.
                if (request != null && request.length() > 0) {
                    SocketManager.getInstance(activity).sendMessage(request);
                }
            }
        }
    }

    /**
     * Starts the group-list request. refreshStocks makes the callback parse before returning and
     * then resubscribe the stored groups, and showDialog opens the selection dialog once the rows
     * are updated.
     */
    public void loadFavoriteGroups(boolean refreshStocks, boolean showDialog) {
        ApiClient api = new ApiClient(activity, 1);
        api.callback = new FavoriteGroupCallback(this, showDialog, refreshStocks);
        api.enqueue(api.service.requestFavGroupList());
    }

    public final void bindFavoriteListener() {
        // Replaces the adapter's listener, so listAdapter must be non-null. The listener reads
        // favoriteGroups when each event happens, not a copy taken now.
        listAdapter.listener = new StockListAdapter.ActionListener() {

            @Override
            public void onRowClick(int index, String favGroupId) {
                // The index is checked against the list size. The add row matches none of the
                // types below, so clicking it opens nothing here.
                if (favoriteGroups != null && favoriteGroups.size() > 0 && index < favoriteGroups.size()) {
                    Map<String, String> fav = favoriteGroups.get(index);
                    // Each row type opens its own fragment through openFragment; a favourite row
                    // also passes its group id.
                    if (fav.get(getString(R.string.fav_type)).equals(getString(R.string.type_favorite))) {
                        FavoriteFragment favoriteFragment = new FavoriteFragment();
                        favoriteFragment.groupId = fav.get(getString(R.string.fav_group_id));
                        activity.openFragment(favoriteFragment, 2, false);
                    } else if (fav.get(getString(R.string.fav_type)).equals(getString(R.string.type_vieworders))) {
                        OrderStatusFragment orderStatusFragment = new OrderStatusFragment();
                        activity.openFragment(orderStatusFragment, 6, false);
                    } else if (fav.get(getString(R.string.fav_type)).equals(getString(R.string.type_portfolio))) {
                        PortfoliosFragment portfoliosFragment = new PortfoliosFragment();
                        activity.openFragment(portfoliosFragment, 7, false);
                    }
                }
            }

            @Override
            public void onChanged() {
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onRemove(String type, String groupId) {
                // Removes the first row of the given type. Favourite rows must also match groupId,
                // while order-status and portfolio rows go by type alone and are removed from the
                // store with an empty id.
                if (favoriteGroups != null) {
                    Iterator<Map<String, String>> iterator = favoriteGroups.iterator();
                    while (iterator.hasNext()) {
                        Map<String, String> item = iterator.next();
                        if (item.get(getString(R.string.fav_type)).equals(type)) {
                            if (type.equals(getString(R.string.type_favorite))) {
                                String id = item.get(getString(R.string.fav_group_id));
                                if (id.equals(groupId)) {
                                    // Removal goes through the iterator so the list is not changed
                                    // under the loop, and each branch breaks after one removal.
                                    iterator.remove();
                                    if (favoriteStore != null) {
                                        favoriteStore.removeFavorite(type, groupId);
                                    }

                                    if (listAdapter != null) {
                                        listAdapter.items = favoriteGroups;
                                        listAdapter.notifyDataSetChanged();

                                        // Only this branch rebinds the listener after a removal.
                                        bindFavoriteListener();
                                    }
                                    break;
                                }
                            } else if (type.equals(getString(R.string.type_vieworders))) {
                                iterator.remove();
                                if (favoriteStore != null) {
                                    favoriteStore.removeFavorite(type, "");
                                }

                                if (listAdapter != null) {
                                    listAdapter.items = favoriteGroups;
                                    listAdapter.notifyDataSetChanged();
                                }
                                break;
                            } else if (type.equals(getString(R.string.type_portfolio))) {
                                iterator.remove();
                                if (favoriteStore != null) {
                                    favoriteStore.removeFavorite(type, "");
                                }

                                if (listAdapter != null) {
                                    listAdapter.items = favoriteGroups;
                                    listAdapter.notifyDataSetChanged();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Every stock subscription uses request id 9999998, which handleQuoteUpdate uses to route
     * replies to the snapshot path. The mode is 0 on pause or teardown, and 1 or 2 on subscribe.
     */
    public final void subscribeStocks(ArrayList<String> stocks, int mode) {
        String data = FormatUtils.subscribeStocks(9999998, stocks, mode);
        SocketManager.getInstance(activity).sendMessage(data);
    }

    public static void showFavoriteGroupDialog(DashboardFragment dashboard) {
        // Builds selection rows as {name, id, "0", selected}, where selected is "1" when the store
        // already holds that group as a favourite.
        List<String[]> items = new ArrayList<String[]>();
        if (dashboard.favoriteGroupData != null) {
            for (int i = 0; i < dashboard.favoriteGroupData.size(); i++) {
                Map<String, String> group = dashboard.favoriteGroupData.get(i);
                boolean isSelected = false;

                isSelected = dashboard.favoriteStore.hasFavoriteGroup(dashboard.getString(R.string.type_favorite), group.get("ID"));

                String name = group.get("Name");
                // Names over 20 characters are cut: a 25-character name keeps its first 20
                // characters plus "...", 23 in all.
                if (name.length() > 20) {
                    name = name.substring(0, 20);
                    name += "...";
                }
                items.add(new String[]{
                        name, group.get("ID"), "0",
                        isSelected ? "1" : "0"
                });
            }

            // The add-new row, with id "-1", is offered only while fewer than 10 groups exist.
            // With 10 or more groups it is left out.
            if (items.size() < 10) {
                items.add(new String[]{
                        dashboard.getString(R.string.add_new_fav_group), "-1", "0",
                        "0"
                });
            }
        } else {
            // With no group list, items is still empty here, so the add-new row is always offered.
            if (items.size() < 10) {
                items.add(new String[]{
                        dashboard.getString(R.string.add_new_fav_group), "-1", "0",
                        "0"
                });
            }
        }

        // Any dialog still showing is dismissed before the field is replaced, so two are not left
        // open together.
        if (dashboard.favoriteGroupDialog != null && dashboard.favoriteGroupDialog.isShowing())
            dashboard.favoriteGroupDialog.dismiss();

        dashboard.favoriteGroupDialog = new SelectionDialog(dashboard.activity,
                items, new FavoriteSelectListener(dashboard), true);

        dashboard.favoriteGroupDialog.title = dashboard.getString(R.string.favorite_group);
        dashboard.favoriteGroupDialog.show();
    }
}
