/*
 * Fetches the logged-in account's holdings and lists them in a plain ListView built in code.
 * onCreateView binds an ArrayAdapter to the shared lines list and then starts loadPortfolios. The
 * reply goes through DataStore.parseStockCodes, and its stockCodes lines are reformatted into
 * lines before the adapter is told to redraw.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.api.ApiClient;
import app.data.DataStore;
import app.data.models.AccountInfo;

import java.util.ArrayList;
import java.util.List;

/** The account's holdings, one line "code,name,quantity,averagePrice" each, from the broker. */
public class PortfoliosFragment extends BaseFragment {

    public ListView listView;
    /**
     * The adapter uses this list as its backing list, so it is changed in place and never
     * replaced.
     */
    public List<String> lines = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, lines));
        loadPortfolios();
        return listView;
    }

    public void loadPortfolios() {
        AccountInfo session = activity.getSession();
        // With no session nothing is requested and the list stays as it is.
        if (session == null) {
            return;
        }
        new ApiClient(activity, 1).requestPortfolios(session.accountId, session.clientId, "a", new ApiClient.Callback() {
            @Override
            public void onSuccess(String response) {
                // The reply may arrive after the fragment is detached, and then neither the
                // activity nor the list is touched.
                if (!isAdded() || isSessionExpired(response)) {
                    return;
                }
                DataStore store = DataStore.getInstance(activity);
                store.parseStockCodes(response);
                lines.clear();
                for (String line : store.stockCodes) {
                    String[] fields = line.split(",");
                    // For "ABC,Alpha,100,1.5" this gives "Alpha (ABC)", a line break, then "100 x
                    // 1.500"; a line with fewer than four fields throws here.
                    lines.add(fields[1] + " (" + fields[0] + ")\n" + fields[2] + " x " + String.format("%.3f", Double.parseDouble(fields[3])));
                }
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onFailure(String message) {
                showFailure(message, null);
            }

            @Override
            public void onError(Throwable error) {
                showFailure(null, error);
            }
        });
    }
}
