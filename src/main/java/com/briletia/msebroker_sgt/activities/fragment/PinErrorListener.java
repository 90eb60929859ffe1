/*
 * Close handler for the order-error alert. It reopens the pin entry dialog only when the server
 * error contains "invalid trading pin", so the order can be sent again with another pin.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.api.trade.OrderResult;
import app.ui.dialogs.MessageDialog;

public class PinErrorListener
    implements MessageDialog.Listener {
    public final OrderCallback orderCallback;
    public final OrderResult result;

    public PinErrorListener(final OrderCallback orderCallback, final OrderResult result) {
        this.orderCallback = orderCallback;
        this.result = result;
    }

    @Override
    public void onClose() {
        if (result.detail.error.contains("invalid trading pin")) {
            orderCallback.tradeFragment.showPinDialog();
        }
    }
}
