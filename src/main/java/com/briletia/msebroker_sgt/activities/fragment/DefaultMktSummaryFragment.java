/*
 * Displays one index value and its change on a dashboard card, read from the activity's item store
 * rather than from a subscription of its own. updateIndex has to be called again whenever the
 * store changes. resumeUpdates sends an AC message over the socket so the rows arrive again. The
 * text views are cleared on destroy so that late updates are skipped.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.utils.FormatUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.DetailRow;
import app.socket.SocketManager;
import app.utils.ViewUtils;

import com.briletia.msebroker_sgt.activities.R;
import com.trading.mobile.core.listeners.QuoteListener;

/**
 * The dashboard's market summary page: the main index (FBM KLCI) from the index rows in the item
 * store. A tap opens the market summary screen.
 */
public class DefaultMktSummaryFragment extends BaseFragment {

    public QuoteListener quoteListener;
    public TextView valueText;
    public TextView changeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard_mktsummary, container, false);
        valueText = (TextView) view.findViewById(R.id.summary_value);
        changeText = (TextView) view.findViewById(R.id.summary_change);
        // quoteListener is read only here, so it must be set before the view is created to take
        // effect.
        view.setOnClickListener(quoteListener);
        updateIndex();
        return view;
    }

    /** Asks the index rows again, as the acknowledgement of the market summary does. */
    @Override
    public void resumeUpdates() {
        if (activity != null) {
            SocketManager.getInstance(activity).sendMessage("{\"data\":\"x\",\"mt\":\"AC\"}");
        }
    }

    /** Shows the main index from the item store; value 0 (no trade yet) shows the previous close. */
    public void updateIndex() {
        // Skips when detached, before the view exists or after it is destroyed, or while the store
        // is not yet set.
        if (!isAdded() || valueText == null || activity.itemStore == null) {
            return;
        }
        for (DetailRow item : activity.itemStore.getOrderedItems()) {
            // Rows are matched by field 264 against the main_index string; every matching row is
            // applied, so the last match wins.
            if (getString(R.string.main_index).equals(item.get("264"))) {
                // Fields 28 and 24 are used as current and previous value; both must hold
                // Integers.
                int value = (Integer) item.values.get("28");
                int previous = (Integer) item.values.get("24");
                valueText.setText(FormatUtils.formatPrice(value == 0 ? previous : value));
                changeText.setText(value == 0 ? "-" : FormatUtils.formatChange(value, previous));
                // Colour: against a previous 1540, a value of 1550 is up, 1530 is down, and 0 or
                // an equal value is unchanged.
                int attr = value == 0 || value == previous ? R.attr.unchange_text_color
                        : value > previous ? R.attr.up_text_color : R.attr.down_text_color;
                valueText.setTextColor(ViewUtils.getAttrColor(activity, attr));
                changeText.setTextColor(ViewUtils.getAttrColor(activity, attr));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        valueText = null;
        changeText = null;
    }
}
