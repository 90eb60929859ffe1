/*
 * Shows board messages kept as pipe-delimited strings in items, which callers fill directly. The
 * list starts empty and is never null.
 */
package app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import java.util.ArrayList;
import java.util.List;

/** Board messages, each "id|date|time|title|text": the title, then the date and time. */
public class MessageAdapter extends BaseAdapter {
    public MainActivity activity;
    public List<String> items = new ArrayList<>();

    public MessageAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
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
            convertView = activity.getLayoutInflater().inflate(R.layout.message_list_item, parent, false);
        // The limit of 5 keeps any '|' inside the text in the last field. Each item needs at least
        // four fields for fields[3].
        String[] fields = items.get(position).split("\\|", 5);
        // A time of four or more digits shows as HH:MM from its first four, so "143005" becomes
        // "14:30"; shorter times appear unchanged.
        String time = fields[2].length() >= 4 ? fields[2].substring(0, 2) + ":" + fields[2].substring(2, 4) : fields[2];
        ((TextView) convertView.findViewById(R.id.message_title)).setText(fields[3]);
        ((TextView) convertView.findViewById(R.id.message_date)).setText(app.utils.FormatUtils.formatDate(fields[1]) + " " + time);
        return convertView;
    }
}
