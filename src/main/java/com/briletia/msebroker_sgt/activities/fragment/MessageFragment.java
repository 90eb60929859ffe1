/*
 * Inflates the message list screen, shows the progress view and enqueues the requestIntBrdMsg call
 * through ApiClient. MessageResponseCallback handles the response with this fragment. Item taps go
 * to MessageItemClickListener.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapters.MessageAdapter;
import app.listeners.MessageItemClickListener;
import app.listeners.MessageResponseCallback;
import app.api.ApiClient;
import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.R;

import java.util.ArrayList;

public class MessageFragment extends BaseFragment {

    public ListView messageListView;
    public ArrayList<String> messages;
    public MessageAdapter adapter;
    public TextView noMessageText;
    public RelativeLayout progressView;

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        messageListView = (ListView) view.findViewById(R.id.message_list_view);
        progressView = (RelativeLayout) view.findViewById(R.id.progressView);
        adapter = new MessageAdapter(activity);
        noMessageText = (TextView) view.findViewById(R.id.no_message);

        // The inherited preference store is fetched from PreferenceStore.getInstance when it is
        // null.
        if (preferenceStore == null)
            preferenceStore = PreferenceStore.getInstance(activity);

        // The progress view is made visible before the request is enqueued. The adapter is created
        // above but not attached to the list here.
        progressView.setVisibility(View.VISIBLE);
        ApiClient helper = new ApiClient(activity, 1);
        helper.callback = new MessageResponseCallback(this);
        helper.enqueue(helper.service.requestIntBrdMsg());

        messageListView.setOnItemClickListener(new MessageItemClickListener(this));

        return view;
    }
}
