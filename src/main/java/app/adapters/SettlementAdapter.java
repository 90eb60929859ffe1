/*
 * Lists settlement contracts in two stages. Callers fill items, call prepareItems() to turn each
 * contract into three display strings, and then notify the adapter. getCount follows rows, so
 * items added after the last prepareItems do not appear.
 */
package app.adapters;

import app.utils.FormatUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.gson.SettlementInfoItem;

import java.util.ArrayList;

/** Settlement contracts; prepareItems() builds the three text rows of each item from items. */
public class SettlementAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public ArrayList<SettlementInfoItem> items = new ArrayList<>();
    public ArrayList<String[]> rows = new ArrayList<>();

    public SettlementAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void prepareItems() {
        // A new list replaces rows instead of clearing the old one, so each call rebuilds from
        // scratch without duplicates.
        rows = new ArrayList<>();
        for (SettlementInfoItem item : items) {
            // Contract type "P" reads Purchase, "S" reads Sale, and any other code is shown as it
            // is.
            String type = "P".equals(item.contractType) ? "Purchase" : "S".equals(item.contractType) ? "Sale" : item.contractType;
            // For example, quantity 500 at price 1.20 on a "P" contract gives a second line of
            // "<code> <name>", a newline, then "Purchase 500 @ 1.20".
            rows.add(new String[]{item.docNo + "\n" + FormatUtils.formatDate(item.docDate) + "  Due " + FormatUtils.formatDate(item.dueDate),
                    item.stockCode + " " + item.stockName + "\n" + type + " " + item.quantity + " @ " + item.price,
                    item.currencyCode + " " + item.amount});
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions index items and rows alike; the two match only while rows was prepared from
        // the current items.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.paymentstatus_settlement_list_item, parent, false);
        String[] row = rows.get(position);
        ((TextView) convertView.findViewById(R.id.row1)).setText(row[0]);
        ((TextView) convertView.findViewById(R.id.row2)).setText(row[1]);
        ((TextView) convertView.findViewById(R.id.row3)).setText(row[2]);
        return convertView;
    }

    /** Item events of the settlement list (none so far). */
    public interface OnItemListener {
    }
}
