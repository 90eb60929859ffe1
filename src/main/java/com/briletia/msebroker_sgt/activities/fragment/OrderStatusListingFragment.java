/*
 * Lists orders through an inline BaseAdapter that reads the orders field on every call. setOrders
 * swaps the list and notifies the adapter if it exists, so it works before the view is built as
 * well: the adapter simply picks up the list when created. A tap creates an
 * OrderStatusDetailFragment, gives it the tapped order and opens it. A STOCK_CODE argument, if
 * present, sets the title.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;

import java.util.ArrayList;

/**
 * Lists orders, one row each; a tap opens the order's detail. Opened from a matched-orders row, the
 * arguments STOCK_CODE and ORDER_TYPE name the title.
 */
public class OrderStatusListingFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public ArrayList<OrderStatusModel> orders = new ArrayList<>();
    public ListView listView;
    public BaseAdapter adapter;

    public void setOrders(ArrayList<OrderStatusModel> orders) {
        // The list is held by reference, not copied, so later changes by the caller show after the
        // next notify.
        this.orders = orders;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_status_listing, container, false);
        listView = (ListView) view.findViewById(R.id.order_status_list);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // A null list shows no rows.
                return orders == null ? 0 : orders.size();
            }

            @Override
            public Object getItem(int position) {
                return orders.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused and only their texts are rewritten.
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.order_status_item, parent, false);
                OrderStatusModel order = orders.get(position);
                ((TextView) convertView.findViewById(R.id.order_item_title)).setText(
                        getString("B".equals(order.orderType) ? R.string.order_buy : R.string.order_sell)
                        + "  " + order.stockName + " (" + order.stockCode + ")");
                ((TextView) convertView.findViewById(R.id.order_item_detail)).setText(order.orderNo + "  "
                        + order.quantity + " @ " + order.price + "  " + order.status);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The title changes only when STOCK_CODE is given; an ORDER_TYPE of "B" adds the buy
        // label, and anything else adds the sell label.
        if (getArguments() != null && getArguments().getString("STOCK_CODE") != null) {
            activity.titleText.setText(getArguments().getString("STOCK_CODE") + " "
                    + getString("B".equals(getArguments().getString("ORDER_TYPE")) ? R.string.order_buy : R.string.order_sell));
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OrderStatusDetailFragment detail = new OrderStatusDetailFragment();
        // Adapter positions are list indices, so position picks the tapped order directly.
        detail.order = orders.get(position);
        activity.openFragment(detail, -1, false);
    }
}
