/*
 * Backs the dashboard list, where each item map is one row whose type string decides how it is
 * drawn. Update tasks set groupQuotes, orders and portfolioRows on the UI thread and call changed.
 * getView then rebuilds a row's inner lines from that data, and addLine with bind turns each stock
 * line into a view whose taps go to the list's item listener. fill converts a quote row into the
 * cells of a stock line.
 */
package com.trading.mobile.core.adapters;

import app.utils.FormatUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.DetailRow;
import app.socket.models.StockInfo;
import app.utils.ViewUtils;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dashboard list: a favourite group row shows its stocks with their quotes, the order-status row
 * the last orders, the portfolio row the portfolio stocks; the "add" item is one line. Stock lines
 * are {name, cost, quantity, last, change, percent, index, board, code, best sell, best buy}; a tap
 * on a quoted line goes to the list's OnItemClickListener with the line (tagged with its StockInfo) as the view.
 */
public class StockListAdapter extends BaseAdapter {

    /**
     * Callbacks to the dashboard: onChanged replaces the adapter's own refresh, and onRemove
     * reports a row's remove button with its type and group id.
     */
    public interface ActionListener {
        void onRowClick(int index, String favGroupId);

        void onChanged();

        void onRemove(String type, String groupId);
    }

    public final MainActivity activity;
    public final LayoutInflater inflater;
    /**
     * One map per row, read with keys taken from string resources; the type key chooses favourite,
     * order status, portfolio or the add item.
     */
    public List<Map<String, String>> items;
    public ActionListener listener;
    /** Stock lines by group id, then stock code. */
    public final Map<String, Map<String, String[]>> groupQuotes = new HashMap<String, Map<String, String[]>>();
    /**
     * Set by SnapshotUpdateTask; while null, the portfolio row shows no lines.
     */
    public List<String[]> portfolioRows;
    public List<OrderStatusModel> orders;

    public StockListAdapter(MainActivity activity, LayoutInflater inflater, List<Map<String, String>> items) {
        this.activity = activity;
        this.inflater = inflater;
        this.items = items;
    }

    /** Fills a stock line from a quote row (SG): last done, or the previous close before any trade. */
    public static String[] fill(String[] cells, DetailRow row) {
        // The values are cast to Number, so a quote missing any of them fails here. Example: last
        // 0 and previous 1250 give price 1250, change "-" and an empty percent. A traded price
        // gets the change instead and, when previous is not 0, the percent.
        int last = ((Number) row.values.get("87")).intValue();
        int prev = ((Number) row.values.get("153")).intValue();
        int price = last == 0 ? prev : last;
        cells[0] = row.get("38");
        cells[3] = FormatUtils.formatPrice(price);
        cells[4] = last == 0 ? "-" : FormatUtils.formatChange(price, prev);
        cells[5] = last == 0 || prev == 0 ? "" : FormatUtils.percentChange(price, prev);
        cells[6] = row.get("1");
        cells[7] = row.get("35");
        cells[8] = row.get("33");
        cells[9] = FormatUtils.formatPrice(((Number) row.values.get("89")).intValue());
        cells[10] = FormatUtils.formatPrice(((Number) row.values.get("88")).intValue());
        return cells;
    }

    /** Runs on the UI thread after a task changed the data. */
    public void changed() {
        // When a listener is set, it alone refreshes the list; the adapter does not also notify
        // itself.
        if (listener != null) {
            listener.onChanged();
        } else {
            notifyDataSetChanged();
        }
    }

    public String type(int position) {
        return items.get(position).get(activity.getString(R.string.fav_type));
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
    public int getViewTypeCount() {
        // Two view types keep the add row's layout from being handed back as convertView for a
        // normal row, and the other way round.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return activity.getString(R.string.type_add).equals(type(position)) ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (getItemViewType(position) == 1) {
            // The add row has no data to bind, so a recycled view is returned as it is.
            return convertView != null ? convertView : inflater.inflate(R.layout.dashboard_add_row, parent, false);
        }
        View view = convertView != null ? convertView : inflater.inflate(R.layout.dashboard_list_row, parent, false);
        Map<String, String> item = items.get(position);
        final String type = type(position);
        final String groupId = item.get(activity.getString(R.string.fav_group_id));
        TextView title = (TextView) view.findViewById(R.id.row_title);
        LinearLayout lines = (LinearLayout) view.findViewById(R.id.row_lines);
        // A recycled view still holds the lines of the row it showed before.
        lines.removeAllViews();

        if (type.equals(activity.getString(R.string.type_favorite))) {
            title.setText(item.get(activity.getString(R.string.fav_group_name)));
            String stocks = item.get(activity.getString(R.string.fav_group_stocks));
            Map<String, String[]> quotes = groupQuotes.get(groupId);
            if (stocks != null) {
                for (String code : stocks.split(",")) {
                    // Looked up by the trimmed code, since the group's stock list may hold spaces
                    // after the commas.
                    String[] cells = quotes == null ? null : quotes.get(code.trim());
                    if (code.trim().length() > 0) {
                        // Until a quote arrives, a stock shows as a placeholder holding only its
                        // code; with no index it gets no StockInfo tag, so it cannot be tapped.
                        addLine(lines, parent, position, cells != null ? cells : new String[]{code.trim(), "", "", "", "", "", null, null, code.trim()});
                    }
                }
            }
        } else if (type.equals(activity.getString(R.string.type_vieworders))) {
            title.setText(item.get(activity.getString(R.string.view_order_name)));
            if (orders != null) {
                for (OrderStatusModel order : orders) {
                    View line = inflater.inflate(R.layout.dashboard_stock_line, lines, false);
                    ((TextView) line.findViewById(R.id.line_name)).setText(order.orderType + " " + order.stockName);
                    ((TextView) line.findViewById(R.id.line_price)).setText(order.price + " x " + order.quantity);
                    ((TextView) line.findViewById(R.id.line_change)).setText(order.status);
                    lines.addView(line);
                }
            }
        } else {
            title.setText(item.get(activity.getString(R.string.portfolio_name)));
            if (portfolioRows != null) {
                for (String[] cells : portfolioRows) {
                    addLine(lines, parent, position, cells);
                }
            }
        }

        view.findViewById(R.id.row_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // A row without a group id reports an empty string rather than null.
                    listener.onRemove(type, groupId == null ? "" : groupId);
                }
            }
        });
        return view;
    }

    public void addLine(LinearLayout lines, final ViewGroup parent, final int position, String[] cells) {
        View line = inflater.inflate(R.layout.dashboard_stock_line, lines, false);
        bind(line, cells);
        // Only a quoted line, which bind has tagged, is clickable.
        if (line.getTag() != null) {
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdapterView.OnItemClickListener click = ((AdapterView<?>) parent).getOnItemClickListener();
                    if (click != null) {
                        // The tapped line is passed as the view, and the row position serves as
                        // both position and id, matching getItemId.
                        click.onItemClick((AdapterView<?>) parent, v, position, position);
                    }
                }
            });
        }
        lines.addView(line);
    }

    /** Shows a stock line; a quoted line (index known) is tagged with its StockInfo. */
    public static void bind(View line, String[] cells) {
        ((TextView) line.findViewById(R.id.line_name)).setText(cells[0] + (cells[2].length() > 0 ? "  x" + cells[2] : ""));
        ((TextView) line.findViewById(R.id.line_price)).setText(cells[3].length() > 0 ? cells[3] : cells[1]);
        TextView change = (TextView) line.findViewById(R.id.line_change);
        change.setText(cells[4] + (cells[5].length() > 0 ? " (" + cells[5] + ")" : ""));
        // A change starting with "+" uses the up colour, and one starting with "-" and longer than
        // one character uses the down colour; the bare "-" shown before any trade uses the
        // unchanged colour.
        int attr = cells[4].startsWith("+") ? R.attr.up_text_color
                : cells[4].startsWith("-") && cells[4].length() > 1 ? R.attr.down_text_color : R.attr.unchange_text_color;
        change.setTextColor(ViewUtils.getAttrColor(line.getContext(), attr));

        StockInfo info = null;
        // A line is tagged only when its index cell is set; otherwise the tag stays null and
        // addLine adds no click handler.
        if (cells[6] != null && cells[6].length() > 0) {
            info = new StockInfo();
            info.stockName = cells[0];
            info.stockIndex = cells[6];
            info.boardCode = cells[7];
            info.stockCode = cells[8];
            // the trade screen's price wheel starts a buy at the best sell, a sell at the best buy
            info.buyPrice = cells[9];
            info.sellPrice = cells[10];
        }
        line.setTag(info);
    }
}
