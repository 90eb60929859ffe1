/*
 * Receives the server reply to a new-order request from TradeFragment.submitOrder and turns it
 * into screen steps. Every path first returns if the fragment is no longer added, then hides the
 * progress view. On success it builds an OrderDetail from the request and from fragment state, and
 * splits the reply into an order number, remark or error. It then hands off to one of: session
 * expiry, a next-day ConfirmDialog, an error alert, the short-of-funds dialogs, or
 * TradeFragment.onOrderAccepted. The request and pin are kept so the listeners it creates can
 * resubmit or confirm the order.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import android.view.View;

import app.api.ApiClient;
import app.api.trade.OrderResult;
import app.api.trade.model.OrderDetail;
import app.data.DataStore;
import app.socket.models.OrderRequest;
import app.ui.dialogs.ConfirmDialog;
import app.ui.dialogs.MessageDialog;
import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.R;

import java.net.SocketTimeoutException;

public class OrderCallback implements ApiClient.Callback {
    public final TradeFragment tradeFragment;
    /**
     * The request exactly as it was sent. Its side, price, quantity, dates and codes are copied
     * into the OrderDetail that later screens show.
     */
    public final OrderRequest request;
    /**
     * The plain pin that was entered or remembered. It is passed on to a resubmit or to
     * onOrderAccepted, which may save it.
     */
    public final String pin;

    public OrderCallback(final TradeFragment tradeFragment, final OrderRequest request, final String pin) {
        this.tradeFragment = tradeFragment;
        this.request = request;
        this.pin = pin;
    }

    @Override
    public void onFailure(final String message) {
        // A reply can arrive after the fragment is detached, and getString on a detached fragment
        // throws. Such replies are dropped.
        if (!tradeFragment.isAdded()) {
            return;
        }

        tradeFragment.progressLayout.setVisibility(View.GONE);
        // submitOrder disabled the button before sending, so it is enabled again here to let the
        // user retry.
        tradeFragment.orderButton.setEnabled(true);
        tradeFragment.orderButton.setFocusable(true);
        tradeFragment.showMessage(message);
    }

    @Override
    public void onError(final Throwable throwable) {
        if (!tradeFragment.isAdded()) {
            return;
        }

        tradeFragment.progressLayout.setVisibility(View.GONE);
        tradeFragment.orderButton.setEnabled(true);
        tradeFragment.orderButton.setFocusable(true);
        // A timeout shows the connection_timeout message. Any other throwable is reported as no
        // network through an activity alert.
        if (throwable instanceof SocketTimeoutException) {
            tradeFragment.showMessage(tradeFragment.getString(R.string.connection_timeout));
        } else {
            tradeFragment.mainActivity.showAlert(tradeFragment.getString(R.string.no_network));
        }
    }

    @Override
    public void onSuccess(final String response) {
        if (!tradeFragment.isAdded()) {
            return;
        }

        // The progress view is hidden before the empty check, so even an empty reply clears it.
        tradeFragment.progressLayout.setVisibility(View.GONE);

        if (response.trim().equals("")) {
            return;
        }

        // A session-expired reply is stored for MainActivity and ends the flow; no OrderDetail is
        // built.
        if (response.contains("SESSEXPD")) {
            DataStore.getInstance(tradeFragment.mainActivity).setSessionExpiredMessage(response);
            tradeFragment.mainActivity.onSessionExpired();
        } else {
            // Price and quantity come from the request strings that were sent, not from the form,
            // which the user may have changed since.
            OrderDetail orderModel = new OrderDetail();
            orderModel.stockName = tradeFragment.stockInfo.stockName;
            orderModel.stockCode = request.stockCode;
            orderModel.side = request.side;
            orderModel.price = request.price;
            orderModel.quantity = request.quantity;
            orderModel.clientCode = request.clientCode;
            orderModel.boardCode = tradeFragment.stockInfo.boardCode;
            orderModel.currency = tradeFragment.detailRow.get("180");
            orderModel.sessionCode = tradeFragment.sessionCode;
            orderModel.orderEntry = request.orderEntry;
            orderModel.modality = tradeFragment.modalityText.getText().toString();
            if (request.stopPrice != null) {
                orderModel.stopPrice = request.stopPrice;
            }
            // 1003 is the value orderEntryType takes once a weekday GTD date has been picked.
            if (tradeFragment.orderEntryType == 1003) {
                orderModel.validity = tradeFragment.getString(R.string.gtd);
                orderModel.expiryDate = request.expiryDate;

                // A GTD order is shown as next-day instead of GTD when its order date is set,
                // differs from MainActivity.currentTradeDate, and equals its expiry. Example:
                // submitOrder's nextDate branch sets orderDate to the next trade date; with the
                // picked expiry equal to that date, the label becomes next_day_order_lbl.
                boolean isCurrentTradeDate = tradeFragment.mainActivity.currentTradeDate != null
                        && tradeFragment.mainActivity.currentTradeDate.equals(request.orderDate);

                if (request.orderDate != null && !isCurrentTradeDate && request.orderDate.equals(request.expiryDate)) {
                    orderModel.validity = tradeFragment.getString(R.string.next_day_order_lbl);
                }
                // The flag is cleared on both branches, so it affects only the one reply that
                // follows a NextDayListener confirm.
                tradeFragment.nextDayConfirmed = false;
            } else {
                orderModel.validity = tradeFragment.getString(R.string.today);
                // NextDayListener sets this flag before resubmitting a Today order. The order then
                // carries the next date as its expiry and the next-day label.
                if (tradeFragment.nextDayConfirmed) {
                    orderModel.expiryDate = request.expiryDate;
                    orderModel.validity = tradeFragment.getString(R.string.next_day_order_lbl);
                }
                tradeFragment.nextDayConfirmed = false;
            }

            OrderResult orderResult = new OrderResult(orderModel, response);

            // A reply whose first comma field is DA carries star-separated fields. Example: with
            // star parts [x, "2", "N1", "R"], orderNo becomes N1 and remark becomes R. Status "1"
            // sets only orderNo, and any other status puts part 2 into error. Replies that do not
            // start with DA leave both orderNo and error null, which falls through to the
            // error_trade message.
            if (response.trim().split(",")[0].equals("DA")) {
                if (orderResult.response.trim().split("\\*")[1].equals("1")) {
                    orderResult.detail.orderNo = orderResult.response.trim().split("\\*")[2];
                } else if (orderResult.response.trim().split("\\*")[1].equals("2")) {
                    orderResult.detail.orderNo = orderResult.response.trim().split("\\*")[2];
                    orderResult.detail.remark = orderResult.response.trim().split("\\*")[3];
                } else {
                    orderResult.detail.error = orderResult.response.trim().split("\\*")[2];
                }
            }

            // Only the expired and non-trading-day errors offer a next-day resubmit. The dialog
            // ignores outside touches and back, so the user has to answer it.
            if (orderResult.detail.error != null) {
                if (orderResult.detail.error.equals(tradeFragment.getString(R.string.error_expired)) ||
                        orderResult.detail.error.equals(tradeFragment.getString(R.string.error_nontrading_day))) {
                    tradeFragment.orderButton.setEnabled(true);
                    tradeFragment.orderButton.setFocusable(true);
                    String message = tradeFragment.getString(R.string.next_day_order).replace("[CONTENT]", orderResult.detail.error);

                    // The dialog is stored on the fragment so that onDestroyView can dismiss it.
                    tradeFragment.noticeDialog = new ConfirmDialog(tradeFragment.mainActivity, new NextDayListener(this));
                    tradeFragment.noticeDialog.setCanceledOnTouchOutside(false);
                    tradeFragment.noticeDialog.setCancelable(false);
                    tradeFragment.noticeDialog.title = tradeFragment.getString(R.string.notice);
                    tradeFragment.noticeDialog.message = message;
                    tradeFragment.noticeDialog.show();
                } else {
                    // Any other error ends the attempt. PinErrorListener reopens the pin dialog
                    // only when the text mentions an invalid trading pin.
                    tradeFragment.nextDayConfirmed = false;
                    tradeFragment.orderButton.setEnabled(true);
                    tradeFragment.orderButton.setFocusable(true);
                    tradeFragment.showAlert(orderResult.detail.error, new PinErrorListener(this, orderResult));
                }
            } else {
                // The store is loaded before onOrderAccepted, whose preview branch reads
                // preferenceStore without checking it.
                if (tradeFragment.preferenceStore == null) {
                    tradeFragment.preferenceStore = PreferenceStore.getInstance(tradeFragment.mainActivity);
                }
                // Check the OrderNo
                if (orderResult.detail.orderNo != null && orderResult.detail.orderNo.length() > 0) {
                    // A remark containing "Short of" still comes with an order number. The user
                    // sees the remark first, then ShortOfFundsListener and ProceedListener ask
                    // whether to go on.
                    if (orderResult.detail.remark != null && orderResult.detail.remark.contains("Short of")) {
                        MessageDialog shortOrderDialog = new MessageDialog(tradeFragment.mainActivity);

                        shortOrderDialog.listener = new ShortOfFundsListener(this, orderResult);
                        shortOrderDialog.message = orderResult.detail.remark;
                        shortOrderDialog.show();
                    } else {
                        TradeFragment.onOrderAccepted(tradeFragment, pin, orderResult);
                    }
                } else {
                    // With no order number and no error, the reply is treated as a failed trade.
                    tradeFragment.showMessage(tradeFragment.getString(R.string.error_trade));
                    tradeFragment.orderButton.setEnabled(true);
                    tradeFragment.orderButton.setFocusable(true);
                }

            }
        }
    }
}
