package com.briletia.msebroker_sgt.activities.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.trade.model.OrderDetail;
import app.listeners.OrderPreviewListener;

import com.briletia.msebroker_sgt.activities.R;

/** Shows a placed order before it is confirmed; Confirm hands it to the listener. */
public class OrderPreviewFragment extends BaseFragment {
    public OrderDetail orderDetail;
    public String pin;
    public OrderPreviewListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_preview, container, false);
        OrderDetail d = orderDetail;
        StringBuilder text = new StringBuilder()
                .append("Order No.: ").append(d.orderNo)
                .append("\nStock: ").append(d.stockCode).append(" - ").append(d.stockName)
                .append("\nSide: ").append("B".equals(d.side) ? "Buy" : "Sell")
                .append("\nOrder Type: ").append(d.modality)
                .append("\nPrice: ").append(d.currency).append(' ').append(d.price);
        if (d.stopPrice != null && d.stopPrice.length() > 0)
            text.append("\nStop Price: ").append(d.stopPrice);
        text.append("\nQuantity: ").append(d.quantity)
                .append("\nValidity: ").append(d.validity);
        if (d.expiryDate != null)
            text.append("\nExpiry Date: ").append(d.expiryDate);
        text.append("\nClient Code: ").append(d.clientCode);
        if (d.remark != null)
            text.append("\nRemark: ").append(d.remark);
        ((TextView) view.findViewById(R.id.preview_details)).setText(text);
        view.findViewById(R.id.preview_confirm).setOnClickListener(v -> {
            v.setEnabled(false);
            listener.onConfirm(orderDetail, pin);
        });
        view.findViewById(R.id.preview_cancel).setOnClickListener(v -> activity.onBackPressed());
        return view;
    }
}
