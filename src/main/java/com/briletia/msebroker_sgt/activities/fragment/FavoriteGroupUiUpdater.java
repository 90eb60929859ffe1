/*
 * Runs on the UI thread after the group list is parsed, and builds the dashboard rows from the
 * stored favourites. Stored entries are walked in stored order. Favourite groups are matched by ID
 * to the parsed server groups and added with their stocks. Order-status and portfolio entries each
 * add their row, and reload their data only when DataStore already caches orders. The selection
 * dialog then opens when the callback asked for it, whether or not rows were added.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.data.DataStore;

import com.briletia.msebroker_sgt.activities.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteGroupUiUpdater implements Runnable {
    public final FavoriteGroupParser parser;

    public FavoriteGroupUiUpdater(FavoriteGroupParser favoriteGroupParser) {
        this.parser = favoriteGroupParser;
    }

    @Override
    public void run() {
        // Only the "add" item is in the list yet, so fill it from the stored favourites
        if (parser.callback.dashboard.favoriteGroups != null && parser.callback.dashboard.favoriteGroups.size() == 1) {
            try {
                if (parser.callback.dashboard.favoriteStore != null) {
                    JSONArray array = parser.callback.dashboard.favoriteStore.getFavorites();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            if (jsonObject.getString(parser.callback.dashboard.getString(R.string.fav_type)).equals(parser.callback.dashboard.getString(R.string.type_favorite))) {
                                if (parser.callback.dashboard.favoriteGroupData != null) {
                                    // A stored favourite whose ID is missing from the server list
                                    // adds no row, and the break stops at the first matching
                                    // group.
                                    for (int j = 0; j < parser.callback.dashboard.favoriteGroupData.size(); j++) {
                                        Map<String, String> group = parser.callback.dashboard.favoriteGroupData.get(j);

                                        if (jsonObject.getString(parser.callback.dashboard.getString(R.string.fav_group_id)).equals(group.get("ID"))) {
                                            // addFavoriteGroup also subscribes the group's stocks,
                                            // so the first fill subscribes every matched group.
                                            parser.callback.dashboard.addFavoriteGroup(group.get("ID"), group.get("Name"), group.get("Stocks"));
                                            break;
                                        }
                                    }
                                }
                            } else if (jsonObject.getString(parser.callback.dashboard.getString(R.string.fav_type)).equals(parser.callback.dashboard.getString(R.string.type_vieworders))) {
                                parser.callback.dashboard.addOrderStatusItem();

                                // Orders are reloaded only when the cache already holds some, the
                                // same test refresh uses.
                                if (DataStore.getInstance(parser.callback.dashboard.activity).getOrderResponse() != null
                                        && DataStore.getInstance(parser.callback.dashboard.activity).getOrderResponse().getOrders() != null
                                        && DataStore.getInstance(parser.callback.dashboard.activity).getOrderResponse().getOrders().size() > 0) {
                                    parser.callback.dashboard.loadOrderStatus();
                                }
                            } else if (jsonObject.getString(parser.callback.dashboard.getString(R.string.fav_type)).equals(parser.callback.dashboard.getString(R.string.type_portfolio))) {
                                parser.callback.dashboard.addPortfolioItem();

                                // The portfolio row uses the same cached-orders test before
                                // loadPortfolios is called.
                                if (DataStore.getInstance(parser.callback.dashboard.activity).getOrderResponse() != null
                                        && DataStore.getInstance(parser.callback.dashboard.activity).getOrderResponse().getOrders() != null
                                        && DataStore.getInstance(parser.callback.dashboard.activity).getOrderResponse().getOrders().size() > 0) {
                                    parser.callback.dashboard.loadPortfolios();
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSONException stops the walk and keeps the rows already added; the dialog step
                // below still runs.
                e.printStackTrace();
            }
        }
        // Runs even when the list already had rows, so a dialog request is always honoured.
        if (parser.callback.showDialog)
            DashboardFragment.showFavoriteGroupDialog(parser.callback.dashboard);
    }
}
