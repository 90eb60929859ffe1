/*
 * Shows one order and drives its cancellation. order must be set before onCreateView. Cancel opens
 * a ConfirmDialog; on confirm, the remembered PIN is used, or else a PinDialog asks for one.
 * sendCancel then shows the loading view, disables the button and sends the cancel command with an
 * OrderStatusCallback holding this fragment and the order number. handleInvalidTradingPin and
 * onRequestFinished are the public entry points for the reply side.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.api.ApiClient;
import app.api.order.OrderCommandStatus;
import app.data.DataStore;
import app.listeners.OrderStatusCallback;
import app.ui.dialogs.ConfirmDialog;
import app.ui.dialogs.PinDialog;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;

import java.util.Iterator;
import java.util.List;

/**
 * Shows one order. Cancel asks for confirmation, then sends the cancel command with the remembered
 * PIN or, without one, the PIN entered in a PinDialog; OrderStatusCallback handles the reply.
 */
public class OrderStatusDetailFragment extends BaseFragment implements View.OnClickListener {

    public OrderStatusModel order;
    public View loadingLayout;
    public Button cancelButton;
    public OrderCommandStatus commandStatus;
    public Dialog confirmDialog;
    public Dialog pinDialog;
    /**
     * Built in onCreateView with the activity as its context.
     */
    public OrderCache orderCache;

    /** The order status kept in DataStore; a cancelled order leaves it. */
    public static class OrderCache {
        public final Context context;

        public OrderCache(Context context) {
            this.context = context;
        }

        /**
         * Returns true only when both the stored response and its order list exist.
         */
        public boolean isActive() {
            DataStore.OrderResponse response = DataStore.getInstance(context).getOrderResponse();
            return response != null && response.getOrders() != null;
        }

        /**
         * Dereferences the stored response and its list without checks, so isActive() must be true
         * first. It removes every order whose number equals orderId, using the iterator so that
         * removal during the walk is allowed.
         */
        public void removeOrder(String orderId) {
            List<OrderStatusModel> orders = DataStore.getInstance(context).getOrderResponse().getOrders();
            for (Iterator<OrderStatusModel> it = orders.iterator(); it.hasNext(); ) {
                if (it.next().orderNo.equals(orderId))
                    it.remove();
            }
        }
    }

    /** The PIN was refused: a new one is asked for instead of the remembered one. */
    public static void handleInvalidTradingPin(OrderStatusDetailFragment fragment) {
        // Skips the remembered PIN entirely and asks for a fresh one.
        fragment.showPinDialog();
    }

    public void showPinDialog() {
        pinDialog = new PinDialog(activity, new PinDialog.Listener() {
            @Override
            public void onPinEntered(String pin) {
                sendCancel(pin);
            }
        });
        pinDialog.show();
    }

    public void sendCancel(String pin) {
        loadingLayout.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);
        new ApiClient(activity, 1).cancelOrder(order.orderNo, pin, new OrderStatusCallback(this, order.orderNo));
    }

    public void onRequestFinished() {
        // Only re-enables the button; the loading layout is left as it is.
        cancelButton.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_status_detail, container, false);
        orderCache = new OrderCache(activity);
        loadingLayout = view.findViewById(R.id.order_detail_loading);
        cancelButton = (Button) view.findViewById(R.id.order_cancel_btn);
        cancelButton.setOnClickListener(this);
        String[] labels = getResources().getStringArray(R.array.order_detail_labels);
        // Must stay aligned with order_detail_labels. The loop runs over labels.length, so that
        // array may not exceed these 14 values; a null field prints "null".
        String[] values = {order.orderNo, order.orderDate, order.orderTime, order.stockCode, order.stockName,
                getString("B".equals(order.orderType) ? R.string.order_buy : R.string.order_sell), order.price,
                order.quantity, order.matchedQty, order.matchedPrice, order.status, order.validity,
                order.expiryDate, order.remark};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            text.append(labels[i]).append(": ").append(values[i]).append('\n');
        }
        ((TextView) view.findViewById(R.id.order_detail_text)).setText(text);
        return view;
    }

    @Override
    public void onClick(View v) {
        ConfirmDialog dialog = new ConfirmDialog(activity, new ConfirmDialog.Listener() {
            @Override
            public void onConfirm() {
                String pin = preferenceStore.getPin();
                // The remembered PIN is used only when remembering is on and the PIN is non-empty.
                if (preferenceStore.isRememberPin() && pin != null && pin.length() > 0) {
                    sendCancel(pin);
                } else {
                    showPinDialog();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.title = getString(R.string.cancel_order);
        dialog.message = getString(R.string.cancel_order_confirm);
        // Kept in a field so that onDestroyView can dismiss it.
        confirmDialog = dialog;
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Open dialogs are dismissed when the view goes away, so they do not outlive the screen.
        if (confirmDialog != null && confirmDialog.isShowing())
            confirmDialog.dismiss();
        if (pinDialog != null && pinDialog.isShowing())
            pinDialog.dismiss();
    }
}
