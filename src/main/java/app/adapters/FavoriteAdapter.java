/*
 * Backs a list of one favourite group's stocks. Each item is a String[] handed unchanged to
 * StockListAdapter.bind, which fills a dashboard_stock_line row. items is public and can be
 * swapped; the caller then notifies the adapter.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.briletia.msebroker_sgt.activities.R;
import com.trading.mobile.core.adapters.StockListAdapter;

import java.util.List;

/** The stocks of one favourite group, as the dashboard's stock lines; a quoted row's tag is its StockInfo. */
public class FavoriteAdapter extends BaseAdapter {

    /** Marks the screen that owns the list. */
    public interface OnFavoriteListener {
    }

    public final LayoutInflater inflater;
    public List<String[]> items;
    public final OnFavoriteListener listener;

    public FavoriteAdapter(LayoutInflater inflater, List<String[]> items, OnFavoriteListener listener) {
        this.inflater = inflater;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list reads as empty, so the adapter can exist before the group is loaded.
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
        // Recycled rows are reused and re-bound with this position's values. New rows are inflated
        // without attaching to parent, because the list attaches them itself.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.dashboard_stock_line, parent, false);
        StockListAdapter.bind(view, items.get(position));
        return view;
    }
}
