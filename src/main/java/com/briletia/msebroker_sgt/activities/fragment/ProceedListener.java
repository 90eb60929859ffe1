/*
 * Second step of the short-of-funds flow, after the server has already returned an order number.
 * Confirming continues to TradeFragment.onOrderAccepted with that result. Cancelling only enables
 * the order button again.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.ui.dialogs.ConfirmDialog;

public class ProceedListener
    implements ConfirmDialog.Listener {
    public final ShortOfFundsListener shortOfFundsListener;

    public ProceedListener(ShortOfFundsListener shortOfFundsListener) {
        this.shortOfFundsListener = shortOfFundsListener;
    }

    @Override
    public void onConfirm() {
        TradeFragment.onOrderAccepted(shortOfFundsListener.orderCallback.tradeFragment, shortOfFundsListener.orderCallback.pin, shortOfFundsListener.result);
    }

    @Override
    public void onCancel() {
        shortOfFundsListener.orderCallback.tradeFragment.orderButton.setEnabled(true);
        shortOfFundsListener.orderCallback.tradeFragment.orderButton.setFocusable(true);
    }
}
