/*
 * Lists payment statuses for the tab chosen. Each tab calls load with its mode, which records the
 * mode, shows the spinner and requests the list. The JSON reply is parsed into
 * PaymentStatusListObject; depositList or settlementList is copied into items and shown through a
 * new PaymentStatusAdapter. items backs both the adapter and onItemClick, which passes the tapped
 * item as Serializable under PAYMENTSTATUSINFO.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.PaymentStatusAdapter;
import app.api.ApiClient;
import app.util.JsonHelper;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.gson.PaymentStatusListObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Payment status list: deposits (mode 0) or settlements (mode 1), chosen by the two tabs; a tap
 * opens PaymentStatusInfoFragment with the item.
 */
public class PaymentStatusFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public ListView listView;
    public View progressBar;
    /**
     * Holds the most recently requested mode; replies for an older mode are dropped.
     */
    public int mode;
    public List<Object> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_status, container, false);
        activity.titleText.setText("Payment Status");
        listView = (ListView) view.findViewById(R.id.status_list);
        progressBar = view.findViewById(R.id.status_progress);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.status_deposit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(0);
            }
        });
        view.findViewById(R.id.status_settlement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(1);
            }
        });
        load(0);
        return view;
    }

    public void load(final int mode) {
        this.mode = mode;
        progressBar.setVisibility(View.VISIBLE);
        new ApiClient(activity).requestPaymentStatus(mode, new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                // Drops stale replies. Tapping deposit and then settlement quickly leaves mode at
                // 1, so a deposit reply carrying 0 is ignored and the spinner stays until the
                // settlement reply arrives.
                if (!isAdded() || mode != PaymentStatusFragment.this.mode)
                    return;
                // The spinner is hidden before the session check, so an expired session does not
                // leave it spinning.
                progressBar.setVisibility(View.GONE);
                if (isSessionExpired(response))
                    return;
                PaymentStatusListObject data = (PaymentStatusListObject) JsonHelper.getInstance().fromJson(response, PaymentStatusListObject.class);
                List<?> list = mode == 0 ? data.depositList : data.settlementList;
                // A missing list becomes an empty one, and items is a separate copy of the parsed
                // list.
                items = list == null ? new ArrayList<Object>() : new ArrayList<Object>(list);
                listView.setAdapter(new PaymentStatusAdapter(getLayoutInflater(), items, activity, mode));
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
                    // Every error is reported as no network.
                    showMessage(getString(R.string.no_network));
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        // Each item must implement Serializable, or this cast throws.
        args.putSerializable("PAYMENTSTATUSINFO", (Serializable) items.get(position));
        PaymentStatusInfoFragment info = new PaymentStatusInfoFragment();
        info.setArguments(args);
        activity.openFragment(info, -1, false);
    }
}
