package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.adapters.PaymentListAdapter;
import app.listeners.PaymentItemClickListener;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.gson.SettlementInfoItem;

import java.util.ArrayList;

/**
 * Fragment for the payment menu
 */
public class PaymentFragment extends BaseFragment {
	
	public ListView paymentList;
	public ProgressBar progressBar;
	public ArrayList<String> items = new ArrayList<String>();
	public PaymentListAdapter adapter;
	public ArrayList<SettlementInfoItem> settlementData;
	
	/**
	 * 999 is payment mode and 988 is deposit mode. The default of 1 is neither, so onHiddenChanged
	 * takes its last branch.
	 */
	public int mode = 1;
	public int modePayment = 999;
	public int modeDeposit = 988;
	
	/**
	 * Factory Constructor of PaymentFragment. <p>
	 * Arguments are only set when the given bundle is not null.
	 * 
	 * @param settlementData Bundle that may hold the settlement data
	 * @param mode The mode of the page
	 * @return PaymentFragment instance
	 */
	public static PaymentFragment newInstance(Bundle settlementData, int mode) {
		// Without a bundle no arguments are set, so mode stays at 1 and the deposit items are
		// listed.
		PaymentFragment fragment = new PaymentFragment();
		
		if (settlementData != null) {
			// Supply params input as an argument
			Bundle args = new Bundle();
			
			// Mode of the page
			args.putInt("MODE", mode);
			
			ArrayList<SettlementInfoItem> settlements = settlementData.getParcelableArrayList("SETTLEMENT_DATA");
			if (settlements != null) {
				// The key is copied only when the source bundle holds a list, so onCreateView's
				// containsKey check can leave settlementData null.
				args.putParcelableArrayList("SETTLEMENT_DATA", settlementData.getParcelableArrayList("SETTLEMENT_DATA"));
			}
			
			fragment.setArguments(args);
		}
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_payment, container, false);

		// Retrieve the mode and settlement data
		if (getArguments() != null) {
			if (getArguments().containsKey("MODE")) {
				mode = getArguments().getInt("MODE");
			}
			
			if (getArguments().containsKey("SETTLEMENT_DATA")) {
				settlementData = getArguments().getParcelableArrayList("SETTLEMENT_DATA");
			}
		}
		
		paymentList = (ListView) view.findViewById(R.id.payment);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		
		paymentList.setOnItemClickListener(new PaymentItemClickListener(PaymentFragment.this));
		
		// Only modePayment shows the two settlement choices; every other mode, modeDeposit
		// included, lists the deposit items. A recreated view starts from an empty list.
		items.clear();
		if (mode == modePayment) {
			items.add("Offline Settlement");
			items.add("Online FPX Settlement");
			activity.titleText.setText("Make Payment");
		} else {
			addDepositItems();
		}
		
		adapter = new PaymentListAdapter(activity.getLayoutInflater(), items, activity);
		paymentList.setAdapter(adapter);
		progressBar.setVisibility(View.GONE);
		
		return view;
	}
	
	public void addDepositItems() {
		items.add("Deposit");
		items.add("Settlement");
		items.add("Payment Status");
	}
	
	@Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        
        // Payment and deposit modes keep their list and only refresh. Any other mode rebuilds the
        // deposit items and uses the title "Payment".
        if (!hidden) {
        	if (mode == modePayment) {
        		if (adapter != null) 
            		adapter.notifyDataSetChanged();
            	activity.titleText.setText("Make Payment");
        	} else if (mode == modeDeposit) {
	        	if (adapter != null) 
	        		adapter.notifyDataSetChanged();
	        	activity.titleText.setText("Deposit");
        	} else {
        		// Clearing first stops addDepositItems from appending a second copy each time the
        		// fragment is shown.
        		items.clear();
        		addDepositItems();
	        	
        		if (adapter != null) 
            		adapter.notifyDataSetChanged();
        		activity.titleText.setText("Payment");
        	}
        }
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPageSelected(int position) {
		
	}
}
