/*
 * Hosts a two-page pager and keeps the loaded orders in orders and matchedItems. loadOrders
 * fetches the orders, stores the parsed list in DataStore, groups the matched ones and calls
 * showOrders. instantiateItem captures each page as the pager creates or restores it and pushes
 * the current data to it at once. That way, a page built after a load gets the data, and a load
 * that finishes later reaches the pages that already exist. Orders reload on creation and on
 * unhide, when a session exists.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.api.ApiClient;
import app.api.order.OrderItem;
import app.data.DataStore;
import app.listeners.OrderStatusPageChangeListener;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;
import com.trading.mobile.core.api.parser.OrderStatusParser;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Two pages: all orders (OrderStatusListingFragment) and matched orders grouped by stock and side
 * (OrdersMatchedGroupFragment). Orders are loaded from the broker when the screen is created or
 * shown again, and kept in DataStore.
 */
public class OrderStatusFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read only when the view is created, to choose the pager's first page.
     */
    public int currentPage;
    public ViewPager viewPager;
    public OrderStatusListingFragment listingFragment;
    public OrdersMatchedGroupFragment matchedFragment;
    public ArrayList<OrderStatusModel> orders = new ArrayList<>();
    public List<OrderItem> matchedItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_status, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.order_status_pager);
        // The pager reuses existing child fragments after recreation and calls getItem only for
        // missing ones, so pages are captured in instantiateItem rather than in getItem.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new OrderStatusListingFragment() : new OrdersMatchedGroupFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object page = super.instantiateItem(container, position);
                if (position == 0) {
                    listingFragment = (OrderStatusListingFragment) page;
                } else {
                    matchedFragment = (OrdersMatchedGroupFragment) page;
                }
                showOrders();
                return page;
            }
        });
        viewPager.addOnPageChangeListener(new OrderStatusPageChangeListener(this));
        viewPager.setCurrentItem(currentPage);
        view.findViewById(R.id.order_tab_all).setOnClickListener(this);
        view.findViewById(R.id.order_tab_matched).setOnClickListener(this);
        loadOrders();
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any tab other than order_tab_all selects page 1.
        viewPager.setCurrentItem(v.getId() == R.id.order_tab_all ? 0 : 1);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Without a session, no reload is made.
        if (!hidden && activity.getSession() != null)
            loadOrders();
    }

    /** Hands the orders to the pages that exist. */
    public void showOrders() {
        if (listingFragment != null)
            listingFragment.setOrders(orders);
        if (matchedFragment != null)
            matchedFragment.updateOrders(matchedItems);
    }

    /** Orders with a matched quantity, one item per stock and side; models hold all of the stock's. */
    public static List<OrderItem> groupMatched(List<OrderStatusModel> orders) {
        // LinkedHashMaps keep the first-seen order. For example, A/B matched 100, A/S matched 50,
        // A/B matched 0 (skipped) and C/B matched 10 yield the items A|B, A|S and C|B.
        Map<String, OrderItem> items = new LinkedHashMap<>();
        Map<String, List<OrderStatusModel>> models = new LinkedHashMap<>();
        for (OrderStatusModel order : orders) {
            if (Integer.parseInt(order.matchedQty) == 0)
                continue;
            if (!models.containsKey(order.stockCode))
                models.put(order.stockCode, new ArrayList<OrderStatusModel>());
            models.get(order.stockCode).add(order);
            String key = order.stockCode + "|" + order.orderType;
            if (!items.containsKey(key)) {
                OrderItem item = new OrderItem();
                item.name = order.stockName;
                item.stockCode = order.stockCode;
                item.side = order.orderType;
                item.orderType = order.orderType;
                // Items of the same stock share one list, so A|B and A|S both see every matched
                // order of A, including orders added after the item was made.
                item.models = models.get(order.stockCode);
                items.put(key, item);
            }
        }
        return new ArrayList<>(items.values());
    }

    public void loadOrders() {
        new ApiClient(activity, 1).requestOrderStatus(activity.getSession(), preferenceStore.getSessionId(), "0", "100",
                new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                // Blank or expired replies are ignored and the earlier orders stay on screen.
                if (!isAdded() || response.trim().equals("") || isSessionExpired(response))
                    return;
                OrderStatusParser parser = new OrderStatusParser(response);
                parser.parse();
                // The fragment keeps a copy, while DataStore gets the parser's own list, so
                // removals made through DataStore do not change orders here.
                orders = new ArrayList<>(parser.orders);
                DataStore.getInstance(activity).setOrderResponse(new DataStore.OrderResponse(parser.orders));
                matchedItems = groupMatched(orders);
                showOrders();
            }

            @Override
            public void onFailure(String message) {
                if (isAdded())
                    showMessage(message);
            }

            @Override
            public void onError(Throwable error) {
                if (isAdded())
                    showMessage(getString(error instanceof SocketTimeoutException ? R.string.connection_timeout : R.string.no_network));
            }
        });
    }
}
