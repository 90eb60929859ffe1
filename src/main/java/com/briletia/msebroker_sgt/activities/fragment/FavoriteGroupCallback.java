/*
 * Handles the reply to the group-list request made by DashboardFragment.loadFavoriteGroups. A
 * usable reply goes to FavoriteGroupParser, which stores the groups on the dashboard and posts
 * FavoriteGroupUiUpdater to the UI thread. The two flags choose whether parsing blocks this
 * callback and whether the selection dialog opens. When refreshStocks is set, every stored
 * favourite that has a matching server group is then resubscribed. Failures and errors are
 * reported only while the dashboard is attached.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.utils.FormatUtils;

import app.api.ApiClient;
import app.data.DataStore;
import app.socket.SocketManager;
import app.xmlparse.GroupListParser;

import com.briletia.msebroker_sgt.activities.R;

import java.net.SocketTimeoutException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteGroupCallback implements ApiClient.Callback {
    public final DashboardFragment dashboard;
    public final boolean showDialog;
    public final boolean refreshStocks;

    public FavoriteGroupCallback(DashboardFragment dashboard, boolean showDialog, boolean refreshStocks) {
        this.dashboard = dashboard;
        this.showDialog = showDialog;
        this.refreshStocks = refreshStocks;
    }

    @Override
    public void onSuccess(String response) {
        // Nothing is done once the dashboard is detached.
        if (dashboard.isAdded()) {
            if (response != null) {
                // An expired-session reply is stored and handed to the activity. An empty reply is
                // ignored, and a null one skips parsing too.
                if (response.contains("SESSEXPD")) {
                    DataStore.getInstance(dashboard.activity).setSessionExpiredMessage(response);
                    dashboard.activity.onSessionExpired();
                } else if (!response.equals("")) {
                    // onDestroyView nulls groupCache and the parser dereferences it, so it is
                    // fetched again here.
                    if (dashboard.groupCache == null)
                        dashboard.groupCache = GroupListParser.getInstance();

                    // On a refresh the list is parsed here, so the stocks below are sent from it.
                    FavoriteGroupParser groupParser = new FavoriteGroupParser(this, response);
                    if (refreshStocks)
                        groupParser.run();
                    else
                        new Thread(groupParser).start();
                }
            }

            // Re-request the stock lists of the favourite groups shown on the dashboard
            if (refreshStocks) {
                // favoriteGroupData holds the list parsed above; with no list nothing is sent.
                try {
                    // This runs even when the reply was empty or expired, using whatever
                    // favoriteGroupData already holds. The mode is 1 when streaming, otherwise 2,
                    // and nothing is sent without preferenceStore.
                    if (dashboard.favoriteStore != null) {
                        JSONArray array = dashboard.favoriteStore.getFavorites();
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                if (jsonObject.getString(dashboard.getString(R.string.fav_type)).equals(dashboard.getString(R.string.type_favorite))) {
                                    if (dashboard.favoriteGroupData != null) {
                                        for (int j = 0; j < dashboard.favoriteGroupData.size(); j++) {
                                            Map<String, String> group = dashboard.favoriteGroupData.get(j);

                                            if (jsonObject.getString(dashboard.getString(R.string.fav_group_id)).equals(group.get("ID"))) {
                                                if (dashboard.preferenceStore != null) {
                                                    int mode = dashboard.preferenceStore.getMode().equals(dashboard.getString(R.string.streaming)) ? 1 : 2;
                                                    String request = FormatUtils.subscribeGroup(group.get("ID"), group.get("Stocks"), mode);
                                                    SocketManager.getInstance(dashboard.activity).sendMessage(request);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException stops the loop; groups already sent stay subscribed.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFailure(String message) {
        if (dashboard.isAdded()) {
            dashboard.showMessage(message);
        }
    }

    @Override
    public void onError(Throwable error) {

        if (dashboard.isAdded()) {
            // A timeout produces a toast, and any other error shows the no-network message.
            if (error instanceof SocketTimeoutException) {
                dashboard.activity.showToast(dashboard.getString(R.string.connection_timeout));
            } else {
                String message = dashboard.getString(R.string.no_network);
                dashboard.showMessage(message);
            }
        }
    }
}
