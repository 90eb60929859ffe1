/*
 * Binds a list of withdrawal status records to list rows, three text cells per row, with each cell
 * stacking several fields on separate lines. The list asks getCount for its size and getView for
 * each visible position, and getView reuses recycled rows through a holder kept as the row's tag.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.gson.CashWithdrawalListingObject;

import java.util.List;

public class CashWithdrawalAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<CashWithdrawalListingObject.WithDrawalStatusInfo> items;

    /**
     * The context argument is not stored; the list is held by reference, not copied.
     */
    public CashWithdrawalAdapter(LayoutInflater inflater, List<CashWithdrawalListingObject.WithDrawalStatusInfo> items, Context context) {
        this.inflater = inflater;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        CashWithdrawalAdapter.ViewHolder holder;
        // Only a freshly inflated row looks up its cells; the holder must be set as the tag here
        // so a recycled row can hand it back through convertView.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cashwithdrawstatus_list_item, parent, false);
            holder = new CashWithdrawalAdapter.ViewHolder();
            holder.row1 = (TextView) convertView.findViewById(R.id.h1row1);
            holder.row2 = (TextView) convertView.findViewById(R.id.h1row2);
            holder.row3 = (TextView) convertView.findViewById(R.id.h1row3);
            convertView.setTag(holder);
        } else {
            holder = (CashWithdrawalAdapter.ViewHolder) convertView.getTag();
        }

        CashWithdrawalListingObject.WithDrawalStatusInfo item = this.items.get(position);
        // Each cell joins fields with newlines, e.g. request number, formatted request date and
        // client code become three lines in the first cell.
        holder.row1.setText(item.requestNum + "\n" + app.utils.FormatUtils.formatDate(item.requestDate) + "\n" + item.clientCode);
        holder.row2.setText(item.withdrawalAmt + "\n" + item.withdrawalType + "\n" + item.receiptNo);
        holder.row3.setText(item.remarks + "\n" + item.status);

        return convertView;
    }
    public class ViewHolder {
        public TextView row1;
        public TextView row2;
        public TextView row3;
    }
}
