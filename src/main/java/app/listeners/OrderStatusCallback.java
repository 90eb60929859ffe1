/*
 * Handles the reply to an order command for OrderStatusDetailFragment. While the fragment is
 * added, each reply hides the loading layout, is parsed into an OrderCommandStatus stored as
 * fragment.commandStatus, and ends with onRequestFinished. A success removes the order from the
 * cache and closes the confirm dialog. Failures and network errors only show messages before the
 * request is finished.
 */
package app.listeners;

import android.app.Dialog;
import android.view.View;

import app.api.ApiClient;
import app.api.order.OrderCommandStatus;
import app.ui.dialogs.MessageDialog;
import app.data.DataStore;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.OrderStatusDetailFragment;

import java.net.SocketTimeoutException;

public class OrderStatusCallback implements ApiClient.Callback {

    public final OrderStatusDetailFragment fragment;
    public final String orderId;

    public OrderStatusCallback(OrderStatusDetailFragment fragment, String orderId) {
        this.fragment = fragment;
        this.orderId = orderId;
    }


    @Override
    public void onSuccess(final String result) {
        if (fragment.isAdded()) {
            if (fragment.loadingLayout != null)
                fragment.loadingLayout.setVisibility(View.GONE);
            // An empty or blank reply skips parsing but still reaches onRequestFinished.
            if (!result.trim().equals("")) {
                if (result.contains("SESSEXPD")) {
                    DataStore dataStore = DataStore.getInstance(fragment.activity);
                    dataStore.setSessionExpiredMessage(result);

                    fragment.activity.onSessionExpired();
                } else {
                    // parse result
                    OrderCommandStatus status = new OrderCommandStatus();

                    // The reply is split on "*" into a comma-separated header, a status code and a
                    // message. For example, "DE,x,y*2*text" gives failMessage "text" and
                    // statusCode "2", while "DE,x,y*1" gives only statusCode "1".
                    String[] parts = result.trim().split("\\*");

                    // A header without "DE" or "DL" leaves the status empty, and the reply then
                    // falls through to the error_trade message below. The header needs at least
                    // three comma fields, and any code other than "1" needs a third part.
                    if (parts[0].contains("DE") || parts[0].contains("DL")) {

                        String[] header = parts[0].split(",");
                        String acc_no = header[1];
                        String trade_status = header[2];

                        if (parts[1].equals("1")) {
                            /* Command Success */
                        } else if (parts[1].equals("2")) {
                            status.failMessage = parts[2];
                        } else {
                            status.errorMessage = parts[2];
                        }
                        status.statusCode = parts[1];
                    }

                    // commandStatus is stored before any message is shown because the alert's
                    // close handler reads it later.
                    fragment.commandStatus = status;

                    if (status.failMessage != null || status.errorMessage != null) {
                        if (status.failMessage != null) {
                            fragment.showMessage(status.failMessage);
                        } else {
                            // Error messages go to an alert. Closing it dismisses the confirm
                            // dialog, and when the text contains "invalid trading pin", the
                            // fragment's invalid-pin handling runs.
                            fragment.showAlert(status.errorMessage, new MessageDialog.Listener() {
                                @Override
                                public void onClose() {
                                    Dialog dialog = fragment.confirmDialog;
                                    if (dialog != null && dialog.isShowing())
                                        fragment.confirmDialog.dismiss();
                                    if (fragment.commandStatus.errorMessage.contains("invalid trading pin"))
                                        OrderStatusDetailFragment.handleInvalidTradingPin(fragment);
                                }
                            });
                        }
                    } else if (status.statusCode != null) {
                        // The order leaves the cache only when the cache is active.
                        if (fragment.orderCache.isActive())
                            fragment.orderCache.removeOrder(orderId);
                        Dialog dialog = fragment.confirmDialog;
                        if (dialog != null && dialog.isShowing())
                            fragment.confirmDialog.dismiss();

                        fragment.showMessage(fragment.getString(R.string.cancel_order_submitted));
                    } else {
                        fragment.showMessage(fragment.getString(R.string.error_trade));
                    }
                }
            }
            // This runs on every path once the fragment is added, including an empty reply and a
            // session expiry.
            fragment.onRequestFinished();
        }
    }

    @Override
    public void onFailure(String result) {
        if (fragment.isAdded()) {
            if (fragment.loadingLayout != null) {
                fragment.loadingLayout.setVisibility(View.GONE);
                fragment.showMessage(result);
            }
            fragment.onRequestFinished();
        }
    }

    @Override
    public void onError(Throwable e) {
        if (fragment.isAdded()) {
            if (fragment.loadingLayout != null)
                fragment.loadingLayout.setVisibility(View.GONE);
            // A timeout shows the connection_timeout message, and any other error shows a
            // no_network alert through the activity.
            if (e instanceof SocketTimeoutException) {
                fragment.showMessage(fragment.getString(R.string.connection_timeout));
            } else {
                fragment.activity.showAlert(fragment.getString(R.string.no_network));
            }

            fragment.onRequestFinished();
        }
    }
}
