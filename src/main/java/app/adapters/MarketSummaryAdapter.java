/*
 * Renders the market summary with one board per DetailRow: a name from field 265, a line of total
 * volume, value and transactions, and six tappable category cells. CATEGORIES, CATEGORY_VIEWS and
 * the R.array.mkt_categories labels are parallel arrays matched by index. They must keep the same
 * order, and the labels array needs at least six entries.
 */
package app.adapters;

import app.utils.FormatUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.DetailRow;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import java.util.ArrayList;

/**
 * One row per board: name, figures and the stock counts per category. Tapping a count calls
 * categoryClickListener with the row position and the category's field key.
 */
public class MarketSummaryAdapter extends BaseAdapter {

    /** Category field keys: up, down, untraded, unchanged, suspended and their sum; the views that show them. */
    public static final int[] CATEGORIES = {214, 215, 217, 216, 219, 999888};
    /**
     * Index i of this array shows the count for CATEGORIES[i]. Reordering one array without the
     * other mislabels the counts.
     */
    public static final int[] CATEGORY_VIEWS = {R.id.mkt_cat_up, R.id.mkt_cat_down, R.id.mkt_cat_untraded,
            R.id.mkt_cat_unchanged, R.id.mkt_cat_suspended, R.id.mkt_cat_all};

    public interface OnCategoryClickListener {
        void onCategoryClick(int position, int categoryId);
    }

    public LayoutInflater inflater;
    public ArrayList<DetailRow> items;
    public MainActivity activity;
    /**
     * Optional and settable at any time; while null, taps on category cells do nothing.
     */
    public OnCategoryClickListener categoryClickListener;

    public MarketSummaryAdapter(LayoutInflater inflater, ArrayList<DetailRow> items, MainActivity activity) {
        this.inflater = inflater;
        this.items = items;
        this.activity = activity;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mktsummary_board_item, parent, false);
        }
        // Field 222 is shown as stored, while 211 and 221 go through FormatUtils.formatDecimal
        // with zero decimals.
        DetailRow row = items.get(position);
        ((TextView) convertView.findViewById(R.id.mkt_name)).setText(row.get("265"));
        ((TextView) convertView.findViewById(R.id.mkt_figures)).setText(
                activity.getString(R.string.total_vol) + " " + FormatUtils.formatDecimal(row.get("211"), 0) + "  "
                + activity.getString(R.string.total_val) + " " + FormatUtils.formatDecimal(row.get("221"), 0) + "  "
                + activity.getString(R.string.total_trans) + " " + row.get("222"));
        String[] labels = activity.getResources().getStringArray(R.array.mkt_categories);
        for (int i = 0; i < CATEGORIES.length; i++) {
            // Copied to a final local so each anonymous listener captures its own category, not
            // the loop index.
            final int category = CATEGORIES[i];
            TextView view = (TextView) convertView.findViewById(CATEGORY_VIEWS[i]);
            // The sum cell reads key 999888 from the row like the other cells, so the row must
            // already hold that total.
            view.setText(labels[i] + "\n" + row.get(String.valueOf(category)));
            // A new listener is set on every bind and replaces the one from the row this recycled
            // view showed before, so taps report the current position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (categoryClickListener != null)
                        categoryClickListener.onCategoryClick(position, category);
                }
            });
        }
        return convertView;
    }
}
