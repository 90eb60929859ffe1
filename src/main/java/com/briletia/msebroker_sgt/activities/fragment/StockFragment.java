/*
 * Shows one stock passed in its arguments and offers three actions. Buy and Sell open the trade
 * screen for that stock. The add-to-group button fetches the favourite group list, turns it into
 * SelectionDialog rows and shows a picker whose choice goes to StockGroupCallback with this
 * fragment. Dialogs held in fields are dismissed when the view is destroyed.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.ApiClient;
import app.dialogs.InputDialog;
import app.listeners.StockGroupCallback;
import app.socket.models.StockInfo;
import app.ui.dialogs.SelectionDialog;
import app.xmlparse.GroupListParser;

import com.briletia.msebroker_sgt.activities.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * One stock (argument "stock_info_model"): adds it to a favourite group through the group picker
 * (StockGroupCallback) and opens the order entry for Buy (1) or Sell (2).
 */
public class StockFragment extends BaseFragment {

    public StockInfo stockInfo;
    public InputDialog groupDialog;
    public SelectionDialog groupPicker;

    /**
     * The stock travels in the arguments bundle, which the framework keeps when it recreates the
     * fragment, so onCreateView can read it back; StockInfo must therefore be Serializable.
     */
    public static StockFragment newInstance(StockInfo info) {
        StockFragment fragment = new StockFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("stock_info_model", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stock, container, false);
        // Read on every view creation; a fragment made without newInstance has no arguments and
        // fails here.
        stockInfo = (StockInfo) getArguments().getSerializable("stock_info_model");
        ((TextView) view.findViewById(R.id.stock_name)).setText(stockInfo.stockCode + " - " + stockInfo.stockName);
        ((TextView) view.findViewById(R.id.stock_board)).setText(getString(R.string.stock_board, stockInfo.boardCode));
        view.findViewById(R.id.stock_add_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupPicker();
            }
        });
        view.findViewById(R.id.stock_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openFragment(TradeFragment.newInstance(1, stockInfo), -1, false);
            }
        });
        view.findViewById(R.id.stock_sell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openFragment(TradeFragment.newInstance(2, stockInfo), -1, false);
            }
        });
        return view;
    }

    /** Loads the group list and shows it with the "add new" row (while under 10 groups). */
    public void showGroupPicker() {
        // Unlike the other requests in these fragments, the callback is set on the client, and the
        // group-list call from the service is enqueued directly.
        ApiClient api = new ApiClient(activity, 1);
        api.callback = new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                if (!isAdded() || isSessionExpired(response)) {
                    return;
                }
                GroupListParser parser = new GroupListParser();
                parser.parseGroups(response);
                ArrayList<String[]> rows = new ArrayList<String[]>();
                for (Map<String, String> group : parser.groups) {
                    // Rows are {name, id, "0", "0"}; the two trailing cells are "0" for every
                    // group.
                    rows.add(new String[]{group.get("Name"), group.get("ID"), "0", "0"});
                }
                // The "add new" row, with id "-1", is offered only while there are fewer than 10
                // groups: 9 groups give 10 rows, and 10 groups give 10 rows with no add row.
                if (rows.size() < 10) {
                    rows.add(new String[]{getString(R.string.add_new_fav_group), "-1", "0", "0"});
                }
                // A repeated tap can bring a second reply; closing the earlier picker first keeps
                // only one picker on screen.
                if (groupPicker != null && groupPicker.isShowing()) {
                    groupPicker.dismiss();
                }
                groupPicker = new SelectionDialog(activity, rows, new StockGroupCallback(StockFragment.this), false);
                groupPicker.title = getString(R.string.favorite_group);
                groupPicker.show();
            }

            @Override
            public void onFailure(String message) {
                showFailure(message, null);
            }

            @Override
            public void onError(Throwable error) {
                showFailure(null, error);
            }
        };
        api.enqueue(api.service.requestFavGroupList());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (groupPicker != null && groupPicker.isShowing()) {
            groupPicker.dismiss();
        }
        if (groupDialog != null && groupDialog.isShowing()) {
            groupDialog.dismiss();
        }
    }
}
