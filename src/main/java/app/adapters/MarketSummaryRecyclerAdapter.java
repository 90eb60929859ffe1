/*
 * Shows a board's stock listing in a RecyclerView. onCreateViewHolder inflates
 * mktsummary_listing_item and onBindViewHolder fills it from items, which the caller must assign
 * before the list shows rows. The sector string is parsed as the board number; that number picks
 * the name colour and is passed back on taps.
 */
package app.adapters;

import app.utils.FormatUtils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.DetailRow;
import app.utils.ViewUtils;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import java.util.ArrayList;

/**
 * The stocks of one board's listing: name (in the board's colour), last price and the two figures of
 * the column mode (999999, 999990). A tap calls listener with the name, the board code and the row
 * position.
 */
public class MarketSummaryRecyclerAdapter extends RecyclerView.Adapter<MarketSummaryRecyclerAdapter.Holder> {

    public interface OnSubItemClickListener {
        void onSubItemClick(String name, int catId, int position);
    }

    public MainActivity activity;
    public String sector;
    public ArrayList<DetailRow> items;
    public int columnMode = 1004;
    /**
     * Optional; while null, taps on rows do nothing.
     */
    public OnSubItemClickListener listener;

    public MarketSummaryRecyclerAdapter(MainActivity activity, String sector) {
        this.activity = activity;
        this.sector = sector;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(activity.getLayoutInflater().inflate(R.layout.mktsummary_listing_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final DetailRow row = items.get(position);
        // sector must be null or an integer string, and null maps to board 0.
        final int board = sector == null ? 0 : Integer.parseInt(sector);
        TextView name = (TextView) holder.itemView.findViewById(R.id.mkt_name);
        name.setText(row.get("265"));
        name.setTextColor(ViewUtils.getBoardColor(activity, board));
        ((TextView) holder.itemView.findViewById(R.id.mkt_last)).setText(FormatUtils.formatPrice(Integer.parseInt(row.get("219"))));
        ((TextView) holder.itemView.findViewById(R.id.mkt_value1)).setText(row.get("999999"));
        ((TextView) holder.itemView.findViewById(R.id.mkt_value2)).setText(row.get("999990"));
        // The tap reads getAdapterPosition when it happens rather than using the bound position,
        // so it stays right after items shift. It can be RecyclerView.NO_POSITION while a row is
        // being removed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSubItemClick(row.get("265"), board, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Holds only the item view; its child views are looked up with findViewById on every bind.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View view) {
            super(view);
        }
    }
}
