/*
 * Reacts to the confirm dialog that OrderCallback opens when the server rejects an order as
 * expired or for a non-trading day. On confirm it sends the same order again for the stored next
 * trade date.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.ui.dialogs.ConfirmDialog;

public class NextDayListener
    implements ConfirmDialog.Listener {
    public final OrderCallback orderCallback;

    public NextDayListener(OrderCallback orderCallback) {
        this.orderCallback = orderCallback;
    }

    @Override
    public void onConfirm() {
        TradeFragment tradeFragment = orderCallback.tradeFragment;
        // The flag is set before the resubmit so that OrderCallback labels the accepted order as a
        // next-day order. OrderCallback clears the flag again after that one reply.
        tradeFragment.nextDayConfirmed = true;
        tradeFragment.submitOrder(orderCallback.pin, tradeFragment.preferenceStore.preferences.getString("next_trade_date", null));
    }

    @Override
    public void onCancel() {

    }
}
