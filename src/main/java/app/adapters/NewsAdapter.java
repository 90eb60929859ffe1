/*
 * Binds news DetailRows to news_list_item. Row keys are looked up through string resources
 * (key_title, key_date, key_provider, key_stock_name), so they match the parser's keys only as
 * long as those resources do. setItems swaps the list and redraws it.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.DetailRow;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import java.util.List;

/** News rows of XmlNewsParser: title, then date and provider (and the stock name for Bursa news). */
public class NewsAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<DetailRow> items;
    public MainActivity activity;

    /**
     * items arrives as a raw List and is assumed to hold DetailRow objects; anything else fails
     * with ClassCastException in getView.
     */
    public NewsAdapter(LayoutInflater inflater, List items, MainActivity activity) {
        this.inflater = inflater;
        this.items = items;
        this.activity = activity;
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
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
        if (convertView == null)
            convertView = inflater.inflate(R.layout.news_list_item, parent, false);
        DetailRow row = items.get(position);
        // The parts are joined with two spaces, as in "<date>  <provider>  <stock>".
        String info = row.get(activity.getString(R.string.key_date)) + "  " + row.get(activity.getString(R.string.key_provider));
        String stock = row.get(activity.getString(R.string.key_stock_name));
        // The stock name is appended only when present and non-empty, so other rows show just the
        // date and provider.
        if (stock != null && stock.length() > 0)
            info += "  " + stock;
        ((TextView) convertView.findViewById(R.id.news_title)).setText(row.get(activity.getString(R.string.key_title)));
        ((TextView) convertView.findViewById(R.id.news_info)).setText(info);
        return convertView;
    }
}
