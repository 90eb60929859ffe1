/*
 * Handles taps on the sell tab, mirroring the buy tab. It sets action to 2, clears the chosen
 * price, recolours the tabs and dividers with the down colour, and shows the order entry section
 * around a reset and refresh of the form.
 */
package app.listeners;

import android.view.View;

import app.utils.ViewUtils;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.TradeFragment;

/** Switches the order form to the sell side and starts it afresh. */
public class SellTabClickListener implements View.OnClickListener {
    public final TradeFragment fragment;

    public SellTabClickListener(TradeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // An early return keeps the form as typed when the sell tab is tapped while already
        // selected.
        if (fragment.action == 2)
            return;
        MainActivity activity = fragment.mainActivity;
        fragment.action = 2;
        fragment.priceSelected = false;
        fragment.priceEdit.setText("");
        fragment.buyButton.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.unselected_tab_color));
        fragment.sellDivider.setVisibility(View.VISIBLE);
        fragment.sellButton.setBackgroundResource(R.drawable.gradient_sell_tab);
        fragment.sellDivider.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.down_text_color));
        fragment.buyDivider.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.down_text_color));
        fragment.buyButton.setTextColor(ViewUtils.getColor(activity, R.color.white));
        // Unlike the buy tab, the reset runs before the order entry section is made visible, and
        // refresh comes last.
        TradeFragment.resetOrderForm(fragment);
        fragment.orderEntryLayout.setVisibility(View.VISIBLE);
        fragment.refresh();
    }
}
