/*
 * Shows a plain list of strings, one per row in a single text cell, reusing recycled rows through
 * a holder kept as the row's tag. A null list is treated as empty.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.R;

import java.util.List;

public class PaymentListAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<String> items;

    /**
     * Only the inflater and the list reference are stored; the context is not kept.
     */
    public PaymentListAdapter(LayoutInflater inflater, List<String> items, Context context) {
        this.inflater = inflater;
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items != null)
            return this.items.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.payment_list_item, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.message_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The string is shown as it is, with no formatting.
        String item = this.items.get(position);
        holder.titleView.setText(item);

        return convertView;
    }

    public class ViewHolder {
        public TextView titleView;
    }
}
