/*
 * Keeps a reference to FavoriteFragment as a FavoriteAdapter.OnFavoriteListener; the class
 * declares no methods of its own.
 */
package app.listeners;

import app.adapters.FavoriteAdapter;

import com.briletia.msebroker_sgt.activities.fragment.FavoriteFragment;

public class FavoriteCallback implements FavoriteAdapter.OnFavoriteListener {

    public final FavoriteFragment fragment;

    public FavoriteCallback(FavoriteFragment fragment) {
        this.fragment = fragment;
    }

}
