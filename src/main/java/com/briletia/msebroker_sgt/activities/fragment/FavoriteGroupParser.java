package com.briletia.msebroker_sgt.activities.fragment;

import com.briletia.msebroker_sgt.activities.MainActivity;

/**
 * Parses the group list off the UI thread (on a refresh, on it), publishes it to the dashboard,
 * then posts the list update to the UI thread.
 */
public class FavoriteGroupParser implements Runnable {
    public final FavoriteGroupCallback callback;
    public final String response;

    public FavoriteGroupParser(FavoriteGroupCallback favoriteGroupCallback, String response) {
        this.callback = favoriteGroupCallback;
        this.response = response;
    }

    @Override
    public void run() {
        callback.dashboard.groupCache.parseGroups(response);

        callback.dashboard.favoriteGroupData = callback.dashboard.groupCache.groups;

        // A null activity means the view was destroyed, so the UI update is skipped. It is read
        // once, as the UI thread may null it at any time.
        MainActivity activity = callback.dashboard.activity;
        if (activity != null) {
            activity.runOnUiThread(new FavoriteGroupUiUpdater(this));
        }
    }
}
