/*
 * Keeps a reference to SettlementListingFragment as a SettlementAdapter.OnItemListener; the class
 * declares no methods of its own.
 */
package app.listeners;

import app.adapters.SettlementAdapter;

import com.briletia.msebroker_sgt.activities.fragment.SettlementListingFragment;

public class SettlementListingCallback implements SettlementAdapter.OnItemListener {

    public final SettlementListingFragment fragment;

    public SettlementListingCallback(SettlementListingFragment fragment) {
        this.fragment = fragment;
    }

}
