/*
 * Shows contract notes as rows with a month/day badge, a title and a download control, where each
 * note is a comma-separated string holding a date and then a title. Callers assign notes and
 * listener directly on the public fields. Taps on the title or the download control go to the
 * listener with the row position, and are ignored while no listener is set.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ContractNoteAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<String> notes;
    public ContractNoteListener listener;

    public ContractNoteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // notes must be assigned before the adapter is attached, since the count reads it without
        // a null check.
        return notes.size();
    }

    @Override
    public Object getItem(int i) {
        return notes.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.contractnote_item, parent, false);
            holder = new ViewHolder();
            holder.day = (TextView) convertView.findViewById(R.id.day);
            holder.month = (TextView) convertView.findViewById(R.id.month);
            holder.downloadView = (TextView) convertView.findViewById(R.id.download);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String note = this.notes.get(pos);
        // e.g. "March 05,Q1 note" splits into "March 05" and "Q1 note"; a note with no comma gives
        // a one-element array, which is why the title below checks the length.
        String[] noteContent = note.split(",");
        Date date;
        if (!noteContent[0].equals("")) {
            // The input pattern expects a full month name and a day with no year; the output
            // pattern turns it into a short month and an unpadded day, such as "Mar 5", split on
            // the space into the two badge cells.
            SimpleDateFormat inputFormat = new SimpleDateFormat("MMMMM dd");
            try {
                date = inputFormat.parse(noteContent[0]);
                SimpleDateFormat outFormat = new SimpleDateFormat("MMM d");
                String [] sDate = outFormat.format(date).split(" ");
                holder.month.setText(sDate[0]);
                holder.day.setText(sDate[1]);
            } catch (ParseException e) {
                e.printStackTrace();
                holder.month.setText("");
                holder.day.setText("");
            }
        }
        if (noteContent.length > 1 && !noteContent[1].equals("")){
            holder.titleView.setText(noteContent[1]);
        }

        // Listeners are attached again on every bind, so the captured pos is the row now shown and
        // not the one the recycled view held before.
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContractNoteAdapter.this.listener != null) {
                    ContractNoteAdapter.this.listener.onTitleClick(pos);
                }
            }
        });

        holder.downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContractNoteAdapter.this.listener != null) {
                    ContractNoteAdapter.this.listener.onDownloadClick(pos);
                }
            }
        });

        return convertView;
    }

    public class ViewHolder {
        public TextView day;
        public TextView month;
        public TextView titleView;
        public TextView downloadView;
    }

    public interface ContractNoteListener {
        void onTitleClick(int pos);
        void onDownloadClick(int pos);
    }
}
