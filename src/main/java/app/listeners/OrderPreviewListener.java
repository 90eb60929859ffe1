/*
 * Not an ApiClient callback itself. onConfirm shows the progress view, reads the saved user id
 * from PreferenceStore and sends confirmOrder for the order number in the detail.
 * OrderConfirmListener takes the reply and hides the progress again.
 */
package app.listeners;

import android.view.View;

import app.api.ApiClient;
import app.api.trade.model.OrderDetail;
import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.fragment.TradeFragment;

/** The preview's confirm: sends confirmOrder for the previewed order number. */
public class OrderPreviewListener {
    public final TradeFragment fragment;

    public OrderPreviewListener(TradeFragment fragment) {
        this.fragment = fragment;
    }

    public void onConfirm(OrderDetail detail, String pin) {
        fragment.progressLayout.setVisibility(View.VISIBLE);
        String userId = PreferenceStore.getInstance(fragment.mainActivity).getUserId();
        new ApiClient(fragment.mainActivity, 1).confirmOrder(userId, detail.orderNo, new OrderConfirmListener(fragment, pin));
    }
}
