/*
 * Renders a pending order as labelled lines and waits for the user's choice. orderDetail, pin and
 * listener must be assigned before the view is created, because onCreateView dereferences
 * orderDetail and Confirm calls the listener. Cancel only goes back.
 */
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
        OrderDetail detail = orderDetail;
        StringBuilder text = new StringBuilder()
                .append("Order No.: ").append(detail.orderNo)
                .append("\nStock: ").append(detail.stockCode).append(" - ").append(detail.stockName)
                .append("\nSide: ").append("B".equals(detail.side) ? "Buy" : "Sell")
                .append("\nOrder Type: ").append(detail.modality)
                .append("\nPrice: ").append(detail.currency).append(' ').append(detail.price);
        // Stop price is skipped when empty, but expiry date and remark are skipped only when null,
        // so an empty string still prints its label.
        if (detail.stopPrice != null && detail.stopPrice.length() > 0)
            text.append("\nStop Price: ").append(detail.stopPrice);
        text.append("\nQuantity: ").append(detail.quantity)
                .append("\nValidity: ").append(detail.validity);
        if (detail.expiryDate != null)
            text.append("\nExpiry Date: ").append(detail.expiryDate);
        text.append("\nClient Code: ").append(detail.clientCode);
        if (detail.remark != null)
            text.append("\nRemark: ").append(detail.remark);
        ((TextView) view.findViewById(R.id.preview_details)).setText(text);
        view.findViewById(R.id.preview_confirm).setOnClickListener(v -> {
            // The button is disabled before the call so that a second tap cannot confirm twice;
            // nothing here enables it again.
            v.setEnabled(false);
            listener.onConfirm(orderDetail, pin);
        });
        view.findViewById(R.id.preview_cancel).setOnClickListener(v -> activity.onBackPressed());
        return view;
    }
}
