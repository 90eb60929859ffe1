/*
 * Gives a price wheel one centred TextView per label in items, and builds a new view on every
 * getItem call. Each label is a decimal price string. It is scaled to thousandths and compared
 * with referencePrice to pick the up, down or unchanged colour attribute.
 */
package app.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.utils.ViewUtils;

import com.briletia.msebroker_sgt.activities.R;

import java.util.ArrayList;
import java.util.List;

/** Price labels for the wheel, coloured against the reference price (prices in thousandths). */
public class PriceWheelAdapter {
    public final Context context;
    public int referencePrice;
    public List<String> items;
    /**
     * Created on the first registration and null until then.
     */
    public List<DataSetObserver> dataSetObservers;

    public PriceWheelAdapter(Context context, List<String> items, int referencePrice) {
        this.context = context;
        this.items = items;
        this.referencePrice = referencePrice;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        if (dataSetObservers == null)
            dataSetObservers = new ArrayList<>();
        dataSetObservers.add(observer);
    }

    public View getItem(int index) {
        TextView text = new TextView(context);
        String label = items.get(index);
        // Rounding absorbs floating error: "1.235" becomes 1235, which against a reference of 1230
        // picks the up colour and against 1235 the unchanged one.
        long price = Math.round(Double.parseDouble(label) * 1000);
        text.setGravity(Gravity.CENTER);
        text.setText(label);
        text.setTextColor(ViewUtils.getAttrColor(context, price > referencePrice ? R.attr.up_text_color
                : price < referencePrice ? R.attr.down_text_color : R.attr.unchange_text_color));
        return text;
    }
}
