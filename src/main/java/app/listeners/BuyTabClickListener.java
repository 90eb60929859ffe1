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
        TradeFragment f = fragment;
        if (f.action == 1)
            return;
        MainActivity activity = f.mainActivity;
        f.action = 1;
        f.priceSelected = false;
        f.priceEdit.setText("");
        f.buyDivider.setVisibility(View.VISIBLE);
        f.sellButton.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.unselected_tab_color));
        f.sellDivider.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.up_text_color));
        f.buyDivider.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.up_text_color));
        f.buyButton.setBackgroundResource(R.drawable.gradient_buy_tab);
        f.sellButton.setTextColor(ViewUtils.getColor(activity, R.color.white));
        f.orderEntryLayout.setVisibility(View.GONE);
        TradeFragment.resetOrderForm(f);
        f.refresh();
    }
}
