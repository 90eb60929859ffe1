/*
 * Opens an order status listing for a tapped row of matched orders. The row's stock code and order
 * type are passed in the arguments, with TYPE set to 1.
 */
package app.listeners;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.api.order.OrderItem;

import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;
import com.briletia.msebroker_sgt.activities.fragment.OrderStatusListingFragment;
import com.briletia.msebroker_sgt.activities.fragment.OrdersMatchedGroupFragment;

import java.util.ArrayList;
import java.util.List;

public class OrdersMatchedItemClickListener implements AdapterView.OnItemClickListener {

    public final OrdersMatchedGroupFragment fragment;

    public OrdersMatchedItemClickListener(OrdersMatchedGroupFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        OrderItem orderItem = fragment.orders.get(position);

        String stockCode = orderItem.stockCode;
        String matchType = orderItem.orderType;

        OrderStatusListingFragment listingFragment = new OrderStatusListingFragment();


        Bundle bundle = new Bundle();
        bundle.putString("STOCK_CODE", stockCode);
        bundle.putString("ORDER_TYPE", matchType);
        bundle.putInt("TYPE", 1);
        listingFragment.setArguments(bundle);


        // Only models whose orderType equals the row's orderType are passed on. For example, a row
        // of type "B" with models typed B, S, B gives a list of two. Each model's orderType must
        // be non-null.
        List<OrderStatusModel> modelList = orderItem.models;
        ArrayList<OrderStatusModel> filteredList = new ArrayList<>();

        OrdersMatchedGroupFragment fragment = this.fragment;

        for (int i = 0; i < modelList.size(); i++) {
            OrderStatusModel data = modelList.get(i);
            if (data.orderType.equals(matchType)) {
                filteredList.add(data);
            }
        }

        // The filtered orders are set on the new fragment before openFragment is called.
        listingFragment.setOrders(filteredList);
        fragment.activity.openFragment(listingFragment, -1, false);
    }
}
