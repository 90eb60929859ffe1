package app.ui.dialogs;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are {label, id, ..., selected "1"/"0"}; the last element is the selected flag. A tap calls
 * onItemSelected (the caller dismisses); in multi mode the tap first toggles the row's flag.
 * Cancelling (back, outside, or Done in multi mode) calls onFilter("").
 */
public class SelectionDialog extends SimpleDialog {
    public interface Listener {
        void onItemSelected(int position, String[] item);

        default void onFilter(String text) {
        }
    }

    public final ListView listView;
    public List<String[]> rows;
    private final ArrayAdapter<String> adapter;

    public SelectionDialog(int mode, Context context, ArrayList<String[]> rows, Listener listener) {
        this(context, rows, listener, false);
    }

    public SelectionDialog(Context context, List<String[]> rows, Listener listener, boolean multi) {
        super(context);
        listView = add(new ListView(context));
        listView.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<>(context, multi ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String[] row = this.rows.get(position);
            if (multi)
                row[row.length - 1] = listView.isItemChecked(position) ? "1" : "0";
            listener.onItemSelected(position, row);
        });
        setOnCancelListener(d -> listener.onFilter(""));
        if (multi)
            button(android.R.string.ok, v -> cancel());
        setItems(rows);
    }

    public void setItems(List<String[]> rows) {
        this.rows = rows;
        adapter.clear();
        for (String[] row : rows)
            adapter.add(row[0]);
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            listView.setItemChecked(i, "1".equals(row[row.length - 1]));
        }
    }
}
