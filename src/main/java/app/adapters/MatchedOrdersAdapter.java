/*
 * Lists matched orders, one OrderItem per row. For each row, getView totals the matched quantity
 * and the quantity-weighted value of the models whose orderType equals the item's. It then shows
 * that total and the average price to three decimals, with thousands grouping on the lot count.
 */
package app.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.api.order.OrderItem;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;

import java.util.List;
import java.util.Locale;

/** One row per stock and side: name, side, matched lots and their average price. */
public class MatchedOrdersAdapter extends BaseAdapter {
    public FragmentActivity activity;
    public LayoutInflater inflater;
    /**
     * Assigned by the caller; null reads as an empty list.
     */
    public List<OrderItem> items;

    public MatchedOrdersAdapter(FragmentActivity activity, LayoutInflater inflater) {
        this.activity = activity;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.order_status_item, parent, false);
        }
        // Any side other than "B", null included, is labelled as a sell.
        OrderItem item = items.get(position);
        // With no matching fills, lots stays 0 and the average prints as 0.000 instead of dividing
        // by zero.
        long lots = 0;
        double value = 0;
        for (OrderStatusModel model : item.models) {
            // Models of the other order type are skipped, so one OrderItem may carry models it
            // does not count.
            if (model.orderType.equals(item.orderType)) {
                int qty = Integer.parseInt(model.matchedQty);
                lots += qty;
                // For example, fills of 100 at 1.200 and 300 at 1.300 give lots 400 and value 510,
                // so the average is 1.275.
                value += qty * Double.parseDouble(model.matchedPrice);
            }
        }
        ((TextView) convertView.findViewById(R.id.order_item_title)).setText(item.name + " (" + item.stockCode + ")");
        ((TextView) convertView.findViewById(R.id.order_item_detail)).setText(String.format(Locale.US, "%s  %,d @ %.3f",
                activity.getString("B".equals(item.side) ? R.string.order_buy : R.string.order_sell), lots,
                lots == 0 ? 0 : value / lots));
        return convertView;
    }
}
