/*
 * Shows a read-only list of labelled details for one payment-status record. onCreateView reads the
 * Serializable stored under "PAYMENTSTATUSINFO" in the arguments and keeps it in depositInfo or
 * settlementInfo, chosen by its runtime type. It then builds one DetailRow per field: 22 rows for
 * a deposit, 26 for a settlement, or none when neither field is set. The rows are wrapped in a new
 * PaymentInfoAdapter and bound to the ListView. The other lifecycle overrides only call super or
 * do nothing.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.utils.FormatUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.adapters.PaymentInfoAdapter;
import app.model.DetailRow;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.gson.PaymentStatusListObject;

import java.util.ArrayList;

public class PaymentStatusInfoFragment extends BaseFragment {
	
	public ListView infoList;
	/**
	 * A single onCreateView call sets at most one of these two fields. Rows are built from
	 * depositInfo whenever it is non-null, and from settlementInfo only otherwise.
	 */
	public PaymentStatusListObject.DepositInfoItem depositInfo;
	public PaymentStatusListObject.SettlementInfoItem settlementInfo;
	public PaymentInfoAdapter adapter;
	
	/**
	 * The fragment gets its record through setArguments rather than through this constructor.
	 */
	public PaymentStatusInfoFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settlement_paymentstatusinfo, container, false);
		
		// getArguments is null when no argument bundle was set. In that case neither field is
		// assigned here, and the list may come out empty.
		if (getArguments() != null) {
			
			// Retrieve data
			if (getArguments().getSerializable("PAYMENTSTATUSINFO") instanceof PaymentStatusListObject.DepositInfoItem) {
				// instanceof is false for null, so a bundle without the "PAYMENTSTATUSINFO" key,
				// or with an object of another type, assigns neither field.
				this.depositInfo = (PaymentStatusListObject.DepositInfoItem) getArguments().getSerializable("PAYMENTSTATUSINFO");
			} else if (getArguments().getSerializable("PAYMENTSTATUSINFO") instanceof PaymentStatusListObject.SettlementInfoItem) {
				this.settlementInfo = (PaymentStatusListObject.SettlementInfoItem) getArguments().getSerializable("PAYMENTSTATUSINFO");
			}
		}

		// The view with id info_list is looked up on the layout inflated above. The adapter is
		// attached to it after every row is built.
		infoList = (ListView) view.findViewById(R.id.info_list);
		
		// Create the Items
		ArrayList<DetailRow> items = new ArrayList<DetailRow>();
		
		// The deposit branch is checked first. If an earlier view on this same instance left both
		// fields set, the deposit rows win.
		if (depositInfo != null) {
			// Create an item
			DetailRow item1 = new DetailRow();
			// Each row holds its label under the "title" key and its text under the "value" key.
			// Every row in both branches uses only these two keys.
			item1.values.put("title", "Request Date");
			// Request Date is the only deposit value passed through FormatUtils.formatDate; the other values go in
			// as stored.
			item1.values.put("value", FormatUtils.formatDate(depositInfo.requestDate));
			
			DetailRow item2 = new DetailRow();
			item2.values.put("title", "Client Code");
			item2.values.put("value", depositInfo.clientCode);
			
			DetailRow item3 = new DetailRow();
			item3.values.put("title", "Reference No");
			item3.values.put("value", depositInfo.refNo);
			
			DetailRow item4 = new DetailRow();
			item4.values.put("title", "Document No");
			item4.values.put("value", depositInfo.documentNo);
			
			DetailRow item5 = new DetailRow();
			item5.values.put("title", "Pay Type");
			item5.values.put("value", depositInfo.payType);
			
			DetailRow item6 = new DetailRow();
			item6.values.put("title", "Amount");
			item6.values.put("value", depositInfo.amount);
			
			DetailRow item7 = new DetailRow();
			item7.values.put("title", "Drawee Bank");
			item7.values.put("value", depositInfo.draweeBank);
			
			DetailRow item8 = new DetailRow();
			item8.values.put("title", "Cheque No");
			item8.values.put("value", depositInfo.chequeNo);
			
			DetailRow item9 = new DetailRow();
			item9.values.put("title", "Cheque Date");
			item9.values.put("value", depositInfo.chequeDate);
			
			DetailRow item10 = new DetailRow();
			item10.values.put("title", "Remark");
			item10.values.put("value", depositInfo.remark);
			
			DetailRow item11 = new DetailRow();
			item11.values.put("title", "Deposit No");
			item11.values.put("value", depositInfo.depositNo);
			
			DetailRow item12 = new DetailRow();
			item12.values.put("title", "Status");
			item12.values.put("value", depositInfo.status);
			
			DetailRow item13 = new DetailRow();
			item13.values.put("title", "User ID");
			item13.values.put("value", depositInfo.userID);
			
			DetailRow item14 = new DetailRow();
			item14.values.put("title", "User Name");
			item14.values.put("value", depositInfo.username);
			
			DetailRow item15 = new DetailRow();
			item15.values.put("title", "Bank In Date");
			item15.values.put("value", depositInfo.bankInDate);
			
			DetailRow item16 = new DetailRow();
			item16.values.put("title", "Bank In Time");
			item16.values.put("value", depositInfo.bankInTime);
			
			DetailRow item17 = new DetailRow();
			item17.values.put("title", "Deposit Bank");
			item17.values.put("value", depositInfo.depositBank);
			
			DetailRow item18 = new DetailRow();
			item18.values.put("title", "Deposit Bank Branch");
			item18.values.put("value", depositInfo.depositBankBranch);
			
			DetailRow item19 = new DetailRow();
			item19.values.put("title", "File Attachment");
			// The File Attachment row holds imageURL as stored, in the same way as the other raw
			// deposit values.
			item19.values.put("value", depositInfo.imageURL);
			
			DetailRow item20 = new DetailRow();
			item20.values.put("title", "Currency Code");
			item20.values.put("value", depositInfo.currencyCode);

			DetailRow item21 = new DetailRow();
			item21.values.put("title", "FPX Transaction ID");
			// Deposit and settlement rows end with the same three fields: currency code, FPX
			// transaction ID and FPX transaction message.
			item21.values.put("value", depositInfo.FPXTransactionID);

			DetailRow item22 = new DetailRow();
			item22.values.put("title", "FPX Transaction Msg");
			item22.values.put("value", depositInfo.FPXTransactionMsg);
			
			
			// The list keeps rows in the order they are added, so the display order is item1
			// through item22. A new row must be both created above and added here, or it never
			// appears.
			items.add(item1);
			items.add(item2);
			items.add(item3);
			items.add(item4);
			items.add(item5);
			items.add(item6);
			items.add(item7);
			items.add(item8);
			items.add(item9);
			items.add(item10);
			items.add(item11);
			items.add(item12);
			items.add(item13);
			items.add(item14);
			items.add(item15);
			items.add(item16);
			items.add(item17);
			items.add(item18);
			items.add(item19);
			items.add(item20);
			items.add(item21);
			items.add(item22);
			
		} else if (settlementInfo != null) {
			// Create an item
			DetailRow item1 = new DetailRow();
			item1.values.put("title", "Request Date");
			// For example, the settlement list starts with Request Date, User ID and User Name,
			// while the deposit list opens with Request Date, Client Code and Reference No.
			item1.values.put("value", FormatUtils.formatDate(settlementInfo.requestDate));
			
			DetailRow item2 = new DetailRow();
			item2.values.put("title", "User ID");
			item2.values.put("value", settlementInfo.userID);
			
			DetailRow item3 = new DetailRow();
			item3.values.put("title", "User Name");
			item3.values.put("value", settlementInfo.username);
			
			DetailRow item4 = new DetailRow();
			item4.values.put("title", "Client Code");
			item4.values.put("value", settlementInfo.clientCode);
			
			DetailRow item5 = new DetailRow();
			item5.values.put("title", "Reference No");
			item5.values.put("value", settlementInfo.refNo);
			
			DetailRow item6 = new DetailRow();
			item6.values.put("title", "Document Date");
			// In this branch both Request Date and Document Date pass through FormatUtils.formatDate.
			item6.values.put("value", FormatUtils.formatDate(settlementInfo.DocDate));
			
			DetailRow item7 = new DetailRow();
			item7.values.put("title", "Stock Name");
			item7.values.put("value", settlementInfo.StkName);
			
			DetailRow item8 = new DetailRow();
			item8.values.put("title", "Price");
			item8.values.put("value", settlementInfo.Price);
			
			DetailRow item9 = new DetailRow();
			item9.values.put("title", "Due Date");
			item9.values.put("value", settlementInfo.DueDate);
			
			DetailRow item10 = new DetailRow();
			item10.values.put("title", "Quantity");
			item10.values.put("value", settlementInfo.Quantity);
			
			DetailRow item11 = new DetailRow();
			item11.values.put("title", "Document No.");
			item11.values.put("value", settlementInfo.DocNo);
			
			DetailRow item12 = new DetailRow();
			item12.values.put("title", "Contract Type");
			item12.values.put("value", settlementInfo.ContractType);
			
			DetailRow item13 = new DetailRow();
			item13.values.put("title", "Net Value");
			item13.values.put("value", settlementInfo.NetValue);
			
			DetailRow item14 = new DetailRow();
			item14.values.put("title", "O/S Value");
			item14.values.put("value", settlementInfo.OSValue);
			
			DetailRow item15 = new DetailRow();
			item15.values.put("title", "O/S Qty");
			item15.values.put("value", settlementInfo.OSQty);
			
			DetailRow item16 = new DetailRow();
			item16.values.put("title", "Interest");
			item16.values.put("value", settlementInfo.Interest);
			
			DetailRow item17 = new DetailRow();
			item17.values.put("title", "Settled Amt");
			item17.values.put("value", settlementInfo.SettleAmt);
			
			DetailRow item18 = new DetailRow();
			item18.values.put("title", "Settled Qty");
			item18.values.put("value", settlementInfo.SettleQty);
			
			DetailRow item19 = new DetailRow();
			item19.values.put("title", "Total Deposit Amt");
			// The row labelled Total Deposit Amt takes its value from the Total field of the
			// settlement item.
			item19.values.put("value", settlementInfo.Total);
			
			DetailRow item20 = new DetailRow();
			item20.values.put("title", "Excess Amt Credited to Trust");
			item20.values.put("value", settlementInfo.ExcessAmt);
			
			DetailRow item21 = new DetailRow();
			item21.values.put("title", "Receipt No.");
			item21.values.put("value", settlementInfo.ReceiptNo);
			
			DetailRow item22 = new DetailRow();
			item22.values.put("title", "Status");
			item22.values.put("value", settlementInfo.StatusDesc);
			
			DetailRow item23 = new DetailRow();
			item23.values.put("title", "File Attachment");
			// For settlements the File Attachment row holds FileID. For deposits the same label
			// holds imageURL.
			item23.values.put("value", settlementInfo.FileID);
			
			DetailRow item24 = new DetailRow();
			item24.values.put("title", "Currency Code");
			item24.values.put("value", settlementInfo.currencyCode);

			DetailRow item25 = new DetailRow();
			item25.values.put("title", "FPX Transaction ID");
			item25.values.put("value", settlementInfo.FPXTransactionID);

			DetailRow item26 = new DetailRow();
			item26.values.put("title", "FPX Transaction Msg");
			item26.values.put("value", settlementInfo.FPXTransactionMsg);
			
			// The 26 settlement rows are added in item-number order, which sets their order in the
			// list.
			items.add(item1);
			items.add(item2);
			items.add(item3);
			items.add(item4);
			items.add(item5);
			items.add(item6);
			items.add(item7);
			items.add(item8);
			items.add(item9);
			items.add(item10);
			items.add(item11);
			items.add(item12);
			items.add(item13);
			items.add(item14);
			items.add(item15);
			items.add(item16);
			items.add(item17);
			items.add(item18);
			items.add(item19);
			items.add(item20);
			items.add(item21);
			items.add(item22);
			items.add(item23);
			items.add(item24);
			items.add(item25);
			items.add(item26);
		}
		
		// Create Adapter
		adapter = new PaymentInfoAdapter(getLayoutInflater(), items, getActivity());
		// items is a local list, so each new view rebuilds its rows from the current field values
		// and gets a fresh adapter.
		infoList.setAdapter(adapter);
		
		return view;
	}
	
	/**
	 * Only calls super; all reading of arguments happens in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * depositInfo and settlementInfo are not cleared here, so they stay on the instance for any
	 * later onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}

	/**
	 * Left empty; page selection does not change this list.
	 */
	@Override
	public void onPageSelected(int position) {

	}
	
	/**
	 * Only calls super, so showing the fragment again does not rebuild or refresh the rows.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
}
