/*
 * Hands a list of orders to the adapter on the UI thread, whatever thread runs the task, then
 * triggers the adapter's changed refresh.
 */
package com.trading.mobile.core.adapters;

import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;

import java.util.ArrayList;

/** Shows the given orders in the order-status row. */
public class OrderStatusUpdateTask implements Runnable {
    public final StockListAdapter adapter;
    public final ArrayList<OrderStatusModel> orders;

    public OrderStatusUpdateTask(StockListAdapter adapter, ArrayList<OrderStatusModel> orders) {
        this.adapter = adapter;
        this.orders = orders;
    }

    @Override
    public void run() {
        adapter.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reference is stored as it is, so later changes to the list show up at the
                // next redraw.
                adapter.orders = orders;
                adapter.changed();
            }
        });
    }
}
