/*
 * Handles taps on the buy tab. It sets fragment.action to 1, clears the chosen price, recolours
 * the tabs and dividers for the buy side and hides the order entry section, then resets and
 * refreshes the form.
 */
package app.listeners;

import android.view.View;

import app.utils.ViewUtils;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.TradeFragment;

/** Switches the order form to the buy side (no order entry choice there) and starts it afresh. */
public class BuyTabClickListener implements View.OnClickListener {
    public final TradeFragment fragment;

    public BuyTabClickListener(TradeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // An early return keeps the form as typed when the buy tab is tapped while already
        // selected.
        if (fragment.action == 1)
            return;
        MainActivity activity = fragment.mainActivity;
        fragment.action = 1;
        fragment.priceSelected = false;
        fragment.priceEdit.setText("");
        fragment.buyDivider.setVisibility(View.VISIBLE);
        fragment.sellButton.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.unselected_tab_color));
        fragment.sellDivider.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.up_text_color));
        fragment.buyDivider.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.up_text_color));
        fragment.buyButton.setBackgroundResource(R.drawable.gradient_buy_tab);
        fragment.sellButton.setTextColor(ViewUtils.getColor(activity, R.color.white));
        fragment.orderEntryLayout.setVisibility(View.GONE);
        // resetOrderForm and refresh come last, once action and the visible views already show the
        // buy side.
        TradeFragment.resetOrderForm(fragment);
        fragment.refresh();
    }
}
