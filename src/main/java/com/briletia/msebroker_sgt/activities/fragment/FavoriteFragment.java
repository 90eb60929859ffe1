/*
 * Shows one favourite group's stocks and keeps their quotes live. Rows start as placeholders built
 * from the group's codes, and updateQuote fills a row when a quote for this group arrives. The
 * subscription follows visibility: it is sent in the user's mode when the view is created or shown
 * and with mode 0 when hidden or destroyed. refresh resends it only while visible.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.utils.FormatUtils;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.FavoriteAdapter;
import app.listeners.FavoriteCallback;
import app.model.DetailRow;
import app.socket.SocketManager;
import app.socket.models.StockInfo;
import app.xmlparse.GroupListParser;

import com.briletia.msebroker_sgt.activities.R;
import com.trading.mobile.core.adapters.StockListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * One favourite group's stocks (as the last parsed group list holds them) with live quotes: the
 * group's subscription (id "66" = the group id) runs while the screen is shown. A tap on a quoted
 * stock opens StockFragment.
 */
public class FavoriteFragment extends BaseFragment {

    public String groupId;
    public List<String> codes;
    public List<String[]> rows;
    public ListView listView;
    public FavoriteAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GroupListParser groups = GroupListParser.getInstance();
        // A missing group list or an unknown group gives an empty list, so the screen stays empty
        // and no subscription is sent.
        codes = groups.stocksByGroup == null || groups.stocksByGroup.get(groupId) == null
                ? new ArrayList<String>() : groups.stocksByGroup.get(groupId);
        rows = new ArrayList<String[]>();
        for (String code : codes) {
            // Eleven cells per row, with the code in cells 0 and 8; updateQuote finds rows by cell
            // 8, so these positions must stay in step with StockListAdapter.fill.
            rows.add(new String[]{code, "", "", "", "", "", null, null, code, "", ""});
        }
        listView = new ListView(activity);
        adapter = new FavoriteAdapter(inflater, rows, new FavoriteCallback(this));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a row whose view is tagged with a StockInfo opens a stock; any other tag
                // does nothing.
                if (view.getTag() instanceof StockInfo) {
                    activity.openFragment(StockFragment.newInstance((StockInfo) view.getTag()), -1, false);
                }
            }
        });
        subscribe(mode());
        return listView;
    }

    public int mode() {
        // The streaming preference gives mode 1; any other value gives snapshot mode 2.
        return preferenceStore.getMode().equals(getString(R.string.streaming)) ? 1 : 2;
    }

    public void subscribe(int mode) {
        // An empty group sends nothing, not even the mode 0 unsubscribe.
        if (codes != null && codes.size() > 0) {
            try {
                SocketManager.getInstance(activity).sendMessage(FormatUtils.subscribeGroup(groupId, TextUtils.join(",", codes), mode));
            } catch (JSONException e) {
                // A JSON failure only prints the stack trace, and no message is sent.
                e.printStackTrace();
            }
        }
    }

    /** A quote row (SG) of this group's subscription. */
    public void updateQuote(DetailRow row) {
        // Quotes for other groups are ignored; String.valueOf keeps a null groupId from throwing
        // here.
        if (!isAdded() || rows == null || !String.valueOf(groupId).equals(row.get("66"))) {
            return;
        }
        for (String[] cells : rows) {
            // Every row holding the code is filled, so a code listed twice updates both rows.
            if (cells[8].equals(row.get("33"))) {
                StockListAdapter.fill(cells, row);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void refresh(int mode) {
        // A hidden screen is not resubscribed, so a mode change does not restart a hidden group.
        if (isAdded() && !isHidden()) {
            subscribe(mode);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding unsubscribes; showing subscribes again in the current preferred mode.
        subscribe(hidden ? 0 : mode());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribes before the views are dropped; codes stays set, so the mode 0 message can
        // still be built.
        subscribe(0);
        listView = null;
        adapter = null;
    }
}
