/*
 * Renders two kinds of payment status records, deposits and settlements, from one list of plain
 * Objects, picking fields by each item's runtime type. The mode given at construction picks the
 * row layout: mode 0 inflates a two-cell row, any other value a three-cell settlement row.
 * Recycled rows are reused whatever the item type, so the mode and the kinds of items in the list
 * have to agree.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.gson.PaymentStatusListObject;

import java.util.List;

public class PaymentStatusAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<Object> items;
    public int mode = 0;

    public PaymentStatusAdapter(LayoutInflater inflater, List<Object> items, Context context, int mode) {
        this.inflater = inflater;
        this.items = items;
        this.mode = mode;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Object item = this.items.get(position);
        if(convertView == null){
            // The mode is read only when a row is first inflated; in mode 0 the holder has no
            // row3, so only deposits, which fill two cells, fit that layout.
            if(this.mode==0) {
                convertView = inflater.inflate(R.layout.paymentstatus_list_item, parent, false);
                holder = new ViewHolder();
                holder.row1 = (TextView) convertView.findViewById(R.id.row1);
                holder.row2 = (TextView) convertView.findViewById(R.id.row2);
            }else{
                convertView = inflater.inflate(R.layout.paymentstatus_settlement_list_item, parent, false);
                holder = new ViewHolder();
                holder.row1 = (TextView) convertView.findViewById(R.id.row1);
                holder.row2 = (TextView) convertView.findViewById(R.id.row2);
                holder.row3 = (TextView) convertView.findViewById(R.id.row3);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Items of any other type are not bound.
        if(item instanceof PaymentStatusListObject.DepositInfoItem){
            PaymentStatusListObject.DepositInfoItem deposit = (PaymentStatusListObject.DepositInfoItem)item;
            holder.row1.setText(app.utils.FormatUtils.formatDate(deposit.requestDate) + "\n" + deposit.clientCode + "\n" + deposit.refNo);
            holder.row2.setText(deposit.payType + "\n" + deposit.amount + "\n" + deposit.status);
        }else if(item instanceof PaymentStatusListObject.SettlementInfoItem){
            PaymentStatusListObject.SettlementInfoItem settlement = (PaymentStatusListObject.SettlementInfoItem)item;
            // A zero price shows as "0.00" and any other price gets three decimals, e.g. "12.5"
            // becomes "12.500"; a Price that does not parse as a double throws
            // NumberFormatException out of getView.
            String price = Double.parseDouble(settlement.Price) == 0 ? "0.00" : String.format("%.3f", Double.parseDouble(settlement.Price)) ;
            holder.row1.setText(app.utils.FormatUtils.formatDate(settlement.requestDate) + "\n"+settlement.clientCode+"\n" + settlement.refNo);
            holder.row2.setText(settlement.StkName + "\n" + price + "\n"+ settlement.amount);
            // The empty middle line puts the status on the third line, level with the third lines
            // of the other two cells.
            holder.row3.setText(settlement.ExcessAmt + "\n\n" + settlement.StatusDesc);
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView row1;
        public TextView row2;
        public TextView row3;
    }
}
