/*
 * Runs when the user closes the message dialog that shows a "Short of" remark. It then asks,
 * through a ConfirmDialog with a ProceedListener, whether to proceed. The OrderCallback and
 * OrderResult are kept so that ProceedListener can reach the fragment, the pin and the accepted
 * result.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.api.trade.OrderResult;
import app.ui.dialogs.ConfirmDialog;
import app.ui.dialogs.MessageDialog;

import com.briletia.msebroker_sgt.activities.R;

public class ShortOfFundsListener
    implements MessageDialog.Listener {
    public final OrderCallback orderCallback;
    public final OrderResult result;

    public ShortOfFundsListener(final OrderCallback orderCallback, final OrderResult result) {
        this.orderCallback = orderCallback;
        this.result = result;
    }

    @Override
    public void onClose() {
        ConfirmDialog shortOfFundsDialog = new ConfirmDialog(orderCallback.tradeFragment.mainActivity, new ProceedListener(this));

        shortOfFundsDialog.title = orderCallback.tradeFragment.getString(R.string.notice);
        shortOfFundsDialog.message = "Would you like to proceed?";
        shortOfFundsDialog.show();
    }
}
