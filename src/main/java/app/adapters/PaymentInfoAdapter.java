/*
 * Lists title/value detail rows for a payment, reading each row's "title" and "value" entries. A
 * row titled "File Attachment" shows an attachment icon instead of text when its value is
 * non-empty, and tapping the icon opens an AttachmentDialog with that value as its file path.
 * Visibility is set on every branch, so a recycled row never keeps the other kind's layout.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.DetailRow;
import app.ui.dialog.AttachmentDialog;

import com.briletia.msebroker_sgt.activities.R;

import java.util.List;

public class PaymentInfoAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<DetailRow> items;
    public Context context;

    public PaymentInfoAdapter(LayoutInflater inflater, List<DetailRow> items, Context context) {
        this.inflater = inflater;
        this.items = items;
        this.context = context;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        PaymentInfoAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.paymentstatus_info_list_item, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.valueView = (TextView) convertView.findViewById(R.id.value);
            holder.attachmentIcon = (LinearLayout)convertView.findViewById(R.id.fileattachment_ic);
            convertView.setTag(holder);
        } else {
            holder = (PaymentInfoAdapter.ViewHolder) convertView.getTag();
        }

        final DetailRow row = this.items.get(position);
        holder.titleView.setText(row.get("title"));
        // The match is exact and case-sensitive; for this row the value is a file path, not
        // display text.
        if (row.get("title").equals("File Attachment")) {
            holder.valueView.setVisibility(View.GONE);
            // An empty path hides the icon, so the dialog cannot be opened with no file.
            if (row.get("value").length() != 0) {
                holder.attachmentIcon.setVisibility(View.VISIBLE);
                holder.attachmentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AttachmentDialog fileAttachView = new AttachmentDialog(context);
                        fileAttachView.filePath = row.get("value");
                        fileAttachView.show();
                    }
                });
            } else {
                holder.attachmentIcon.setVisibility(View.GONE);
            }
        } else {
            // Both visibilities are reset because this view may have been recycled from an
            // attachment row.
            holder.valueView.setVisibility(View.VISIBLE);
            holder.attachmentIcon.setVisibility(View.GONE);
            holder.valueView.setText(row.get("value"));
        }

        return convertView;
    }

    public class ViewHolder {
        public TextView titleView;
        public TextView valueView;
        public LinearLayout attachmentIcon;
    }
}
