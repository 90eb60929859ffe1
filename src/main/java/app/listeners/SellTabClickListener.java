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
        TradeFragment f = fragment;
        if (f.action == 2)
            return;
        MainActivity activity = f.mainActivity;
        f.action = 2;
        f.priceSelected = false;
        f.priceEdit.setText("");
        f.buyButton.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.unselected_tab_color));
        f.sellDivider.setVisibility(View.VISIBLE);
        f.sellButton.setBackgroundResource(R.drawable.gradient_sell_tab);
        f.sellDivider.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.down_text_color));
        f.buyDivider.setBackgroundColor(ViewUtils.getAttrColor(activity, R.attr.down_text_color));
        f.buyButton.setTextColor(ViewUtils.getColor(activity, R.color.white));
        TradeFragment.resetOrderForm(f);
        f.orderEntryLayout.setVisibility(View.VISIBLE);
        f.refresh();
    }
}
