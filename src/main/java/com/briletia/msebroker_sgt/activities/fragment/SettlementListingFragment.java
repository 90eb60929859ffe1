/*
 * Lists settlement contracts with a contract-type filter. The static settlementItems is a cache
 * shared by every instance: when it is already set the list is shown at once, otherwise
 * onCreateView requests it, stores the parsed reply and then shows it. showAllItems copies the
 * cache into the SettlementAdapter, and total sums the purchase contracts.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.SettlementAdapter;
import app.api.ApiClient;
import app.listeners.SettlementFilterCallback;
import app.ui.dialogs.SelectionDialog;
import app.util.JsonHelper;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.gson.SettlementInfoItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Outstanding settlement contracts: settlementItems as given by the opener, else fetched from the
 * broker; the filter dialog (SettlementFilterCallback) keeps one contract type or all.
 */
public class SettlementListingFragment extends BaseFragment {

    /**
     * Static, so it outlives this fragment; once filled, later views skip the request for as long
     * as it stays non-null.
     */
    public static ArrayList<SettlementInfoItem> settlementItems;
    public SettlementAdapter adapter;
    public TextView filterLabel;
    /**
     * Compared with the dialog's codes "ALL", "P" and "S" to mark the checked row; it starts at
     * "ALL".
     */
    public String selectedType = "ALL";
    public SelectionDialog filterDialog;
    public View progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settlement_listing, container, false);
        activity.titleText.setText("Settlement");
        filterLabel = (TextView) view.findViewById(R.id.settlement_filter);
        progressBar = view.findViewById(R.id.settlement_progress);
        adapter = new SettlementAdapter(inflater);
        ((ListView) view.findViewById(R.id.settlement_list)).setAdapter(adapter);
        filterLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row is {label, code, checked}, where checked is "1" only for the row whose
                // code equals selectedType; with the default "ALL", only "All" is checked.
                ArrayList<String[]> rows = new ArrayList<>();
                for (String[] type : new String[][]{{"All", "ALL"}, {"Purchase", "P"}, {"Sale", "S"}})
                    rows.add(new String[]{type[0], type[1], type[1].equals(selectedType) ? "1" : "0"});
                filterDialog = new SelectionDialog(activity, rows, new SettlementFilterCallback(SettlementListingFragment.this), false);
                filterDialog.title = "Contract type";
                filterDialog.show();
            }
        });
        if (settlementItems != null) {
            progressBar.setVisibility(View.GONE);
            showAllItems();
        } else {
            new ApiClient(activity).requestSettlementList(new ApiClient.Callback() {
                @Override
                public void onSuccess(String response) {
                    // The reply may come after the fragment is detached, when its views must not
                    // be touched.
                    if (!isAdded())
                        return;
                    progressBar.setVisibility(View.GONE);
                    // An expired-session reply leaves the list empty and the cache unset, so the
                    // next view requests again.
                    if (!isSessionExpired(response)) {
                        settlementItems = parseItems(response);
                        showAllItems();
                    }
                }

                @Override
                public void onFailure(String message) {
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        showMessage(message);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        // Any thrown error is reported as a lack of network, whatever its cause.
                        showMessage(getString(R.string.no_network));
                    }
                }
            });
        }
        return view;
    }

    public void showAllItems() {
        // A copy, so changes the adapter makes to its own list leave the shared cache unchanged.
        adapter.items = new ArrayList<>(settlementItems);
        adapter.prepareItems();
        adapter.notifyDataSetChanged();
    }

    /** The settlement list reply: a JSON array of SettlementInfoItem. */
    public static ArrayList<SettlementInfoItem> parseItems(String json) {
        SettlementInfoItem[] items = (SettlementInfoItem[]) JsonHelper.getInstance().fromJson(json, SettlementInfoItem[].class);
        // A null parse result becomes an empty list, so callers never get null.
        return items == null ? new ArrayList<SettlementInfoItem>() : new ArrayList<>(Arrays.asList(items));
    }

    /** What the client owes: the sum of the purchase contracts' amounts (a sale is owed to the client), as "0.00". */
    public static String total(List<SettlementInfoItem> items) {
        // Example: P 100.50, S 40.00 and P 20 give "120.50". Locale.US keeps the dot as the
        // decimal sign. An amount that is not a number throws NumberFormatException.
        double sum = 0;
        for (SettlementInfoItem item : items)
            if ("P".equals(item.contractType))
                sum += Double.parseDouble(item.amount);
        return String.format(Locale.US, "%.2f", sum);
    }
}
