package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.adapters.MatchedOrdersAdapter;
import app.api.order.OrderItem;
import app.listeners.OrdersMatchedItemClickListener;

import com.briletia.msebroker_sgt.activities.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists matched orders sorted by name; tapping the header switches between ascending and
 * descending name order.
 */
public class OrdersMatchedGroupFragment extends BaseFragment implements View.OnClickListener {
	public RelativeLayout headerLayout;
	public ListView listView;
	public MatchedOrdersAdapter adapter;
	public List<OrderItem> orders = new ArrayList<OrderItem>();
	
	// 1000: default, 1001: name ascending, 1002: name descending
	public int sortMode = 1001;
	
	public OrdersMatchedGroupFragment() {

	}
	
	public void updateOrders(List<OrderItem> orders) {
		// Update Orders
		if (this.orders == null) {
			this.orders = new ArrayList<OrderItem>();
		}
		if (this.orders.size() > 0) {
			this.orders.clear();
		}
		// The incoming list is copied into this fragment's own list, so sorting never reorders the
		// caller's list.
		this.orders.addAll(orders);
		sortOrders();
		
		// Before the view exists the adapter is null; onCreateView hands the list over then.
		if (isAdded()) {
			if (adapter != null) {
				adapter.items = OrdersMatchedGroupFragment.this.orders;
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPageSelected(int position) {

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_orders_matched, container, false);
		
		headerLayout = (RelativeLayout) view.findViewById(R.id.header1);
		listView = (ListView) view.findViewById(R.id.view_order_matched_list_view);
		headerLayout.setOnClickListener(this);
		
		// Create Adapter with the List
		adapter = new MatchedOrdersAdapter(getActivity(), getActivity().getLayoutInflater());
		
		if (orders != null) {
			adapter.items = orders;
			adapter.notifyDataSetChanged();
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OrdersMatchedItemClickListener(OrdersMatchedGroupFragment.this));
		
		
		return view;
	}
	
	/**
	 * Two passes: names first, in the direction set by sortMode. The second pass returns 0 for
	 * different names or the same side, and Collections.sort is stable, so name order survives
	 * while entries with the same name put side "B" first.
	 */
	public final void sortOrders() {
		
		if (orders != null) {
			// Sort by order name first
			Collections.sort(orders, new Comparator<OrderItem>() {
				@Override
				public int compare(OrderItem item1, OrderItem item2) {
					// Any mode other than 1001, including 1000, sorts names descending.
					if (sortMode == 1001)
						return (item1.name.compareToIgnoreCase(item2.name));
					
					return (item2.name.compareToIgnoreCase(item1.name));
				}
			});
			
			// Sort by order type
			Collections.sort(orders, new Comparator<OrderItem>() {
				@Override
				public int compare(OrderItem item1, OrderItem item2) {
					
					int returnVal = 0;
					if (item1.name.equals(item2.name) && !item1.side.equals(item2.side)) {
						if (item1.side.equals("B")) {
							returnVal = -1;
						} else {
							returnVal = 1;
						}
					}
					return returnVal;
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.header1) {
			// The header cycles 1000 to 1001, 1001 to 1002, and 1002 back to 1001.
			if (sortMode == 1000) {
				sortMode = 1001;
				sortOrders();
				if (adapter == null) {
					return;
				}
				adapter.items = orders;
				adapter.notifyDataSetChanged();
			} else if (sortMode == 1001) {
				sortMode = 1002;
				if (orders == null) {
					return;
				}
				sortOrders();
				if (adapter == null) {
					return;
				}
				adapter.items = orders;
				adapter.notifyDataSetChanged();
			} else {
				sortMode = 1001;
				if (orders == null) {
					return;
				}
				sortOrders();
				if (adapter == null) {
					return;
				}
				adapter.items = orders;
				adapter.notifyDataSetChanged();
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		
		// After the view is gone, orders is null; sortOrders and onClick check for that, and
		// updateOrders starts a new list.
		orders = null;
		
		if (adapter != null) {
			adapter = null;
			listView.setAdapter(null);
		}
	}
}
