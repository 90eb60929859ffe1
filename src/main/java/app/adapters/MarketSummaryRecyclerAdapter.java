package app.adapters;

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
 * The rows of one board's listing: name, the two figures of the column mode (999999, 999990) and
 * the category counts. Tapping a count calls listener with its text, field key and row position.
 */
public class MarketSummaryRecyclerAdapter extends RecyclerView.Adapter<MarketSummaryRecyclerAdapter.Holder> {

    public interface OnSubItemClickListener {
        void onSubItemClick(String largeFormat, int catId, int comparePos);
    }

    public MainActivity activity;
    public String sector;
    public ArrayList<DetailRow> items;
    public int columnMode = 1004;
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
        DetailRow row = items.get(position);
        TextView name = (TextView) holder.itemView.findViewById(R.id.mkt_name);
        name.setText(row.get("265"));
        if (sector != null)
            name.setTextColor(ViewUtils.getBoardColor(activity, Integer.parseInt(sector)));
        ((TextView) holder.itemView.findViewById(R.id.mkt_value1)).setText(row.get("999999"));
        ((TextView) holder.itemView.findViewById(R.id.mkt_value2)).setText(row.get("999990"));
        String[] labels = activity.getResources().getStringArray(R.array.mkt_categories);
        for (int i = 0; i < MarketSummaryAdapter.CATEGORIES.length; i++) {
            final int category = MarketSummaryAdapter.CATEGORIES[i];
            final String value = row.get(String.valueOf(category));
            TextView view = (TextView) holder.itemView.findViewById(MarketSummaryAdapter.CATEGORY_VIEWS[i]);
            view.setVisibility(value == null ? View.GONE : View.VISIBLE);
            view.setText(labels[i] + "\n" + value);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onSubItemClick(value, category, holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View view) {
            super(view);
        }
    }
}
