package app.listeners;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.socket.SocketManager;

import com.briletia.msebroker_sgt.activities.fragment.MarketSummaryFragment;
import com.briletia.msebroker_sgt.activities.fragment.MarketSummaryListingFragment;

public class MarketSummaryItemClickListener implements AdapterView.OnItemClickListener {

    public final MarketSummaryFragment fragment;

    public MarketSummaryItemClickListener(MarketSummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String sector = String.valueOf(fragment.adapter.items.get(position).values.get("6"));
        MarketSummaryListingFragment listingFragment = new MarketSummaryListingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("sector", sector);
        listingFragment.setArguments(bundle);

        fragment.activity.openFragment(listingFragment, -1, false);

        // Requests RV over the socket for the row's field 6, inserted raw and unquoted. For
        // example, {"data":{"6":12},"mt":"RV"}. Sent after openFragment, so the listing is shown
        // before its reply is handled.
        String req_data = "{\"data\":{\"6\":" + fragment.adapter.items.get(position).values.get("6") + "},\"mt\":\"RV\"}";

        SocketManager.getInstance(fragment.activity).sendMessage(req_data);
        // sectorNames is indexed by list position, so it must stay aligned with adapter.items.
        listingFragment.title = fragment.sectorNames[position];
    }
}
