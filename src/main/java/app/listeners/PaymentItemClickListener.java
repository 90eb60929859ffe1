/*
 * Item clicks branch on the fragment's mode. In payment mode the item is settled with the cached
 * settlementData, or, when that is null, after fetching and parsing the settlement list.
 * Otherwise, Deposit, Settlement and any other item open the deposit form, the settlement listing
 * and the payment status screen. settle sends "Offline Settlement" to the form and every other
 * item to startPayment, which builds a PaymentFields request and starts PaymentActivity for a
 * result.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.api.ApiClient;
import app.data.models.AccountInfo;
import app.payment.config.PaymentFields;

import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.api.parser.gson.SettlementInfoItem;
import com.briletia.msebroker_sgt.activities.fragment.OfflineDepositFragment;
import com.briletia.msebroker_sgt.activities.fragment.PaymentFragment;
import com.briletia.msebroker_sgt.activities.fragment.PaymentStatusFragment;
import com.briletia.msebroker_sgt.activities.fragment.SettlementListingFragment;
import com.obsaria.sdk.payment.PaymentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens what a payment menu item names. The settlement items are the fragment's settlement data, or
 * the broker's settlement list: "Offline Settlement" opens the form with them, "Online FPX
 * Settlement" pays what the client owes for them through PaymentActivity; MainActivity hands its
 * result (PAYMENT_REQUEST_CODE) to showPaymentResult.
 */
public class PaymentItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * startActivityForResult hands this code back unchanged, so any change must match wherever
     * results are compared against it.
     */
    public static final int PAYMENT_REQUEST_CODE = 401;

    public final PaymentFragment fragment;

    public PaymentItemClickListener(PaymentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final MainActivity activity = fragment.activity;
        // Kept final so the anonymous callback can still read it when the reply arrives later.
        final String item = fragment.items.get(position);
        // Compared with the fragment's own modePayment value.
        if (fragment.mode == fragment.modePayment) {
            if (fragment.settlementData != null) {
                settle(item, fragment.settlementData);
            } else {
                // Fetched items aren't stored back into settlementData, so each click in this
                // state asks the broker again.
                new ApiClient(activity).requestSettlementList(new ApiClient.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        // An expired session ends the click silently; failures and errors only
                        // show a toast.
                        if (!fragment.isSessionExpired(response)) {
                            settle(item, SettlementListingFragment.parseItems(response));
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        activity.showToast(message);
                    }

                    @Override
                    public void onError(Throwable error) {
                        activity.showToast(activity.getString(R.string.no_network));
                    }
                });
            }
        } else if (item.equals("Deposit")) {
            activity.openFragment(OfflineDepositFragment.newInstance(false, null), -1, false);
        } else if (item.equals("Settlement")) {
            // Handed over through a static field of SettlementListingFragment, set before the
            // screen opens; when nothing is cached, null is passed as it is.
            SettlementListingFragment.settlementItems = fragment.settlementData;
            activity.openFragment(new SettlementListingFragment(), -1, false);
        } else {
            activity.openFragment(new PaymentStatusFragment(), -1, false);
        }
    }

    public void settle(String item, ArrayList<SettlementInfoItem> items) {
        // An exact, case-sensitive match; any other item name goes to payment.
        if (item.equals("Offline Settlement")) {
            fragment.activity.openFragment(OfflineDepositFragment.newInstance(true, items), -1, false);
        } else {
            startPayment(items);
        }
    }

    public void startPayment(List<SettlementInfoItem> items) {
        MainActivity activity = fragment.activity;
        String amount = SettlementListingFragment.total(items);
        // total returns the amount as text, and a zero total such as "0.00" stops here with a
        // toast; parseDouble throws on text that isn't a number.
        if (Double.parseDouble(amount) == 0) {
            activity.showToast("No outstanding settlement.");
            return;
        }
        AccountInfo account = activity.getAccountInfo();
        PaymentFields.PaymentRequest request = new PaymentFields.PaymentRequest();
        request.paymentGateway = activity.getString(R.string.payment_gateway_url);
        request.merchantReturnUrl = activity.getString(R.string.payment_return_url);
        request.transactionType = "SALE";
        request.paymentMethod = "DD";
        request.serviceId = "MSE";
        // The id is the fixed prefix plus the current millisecond count, and the same value is
        // sent as the order number.
        request.paymentId = "MSE" + System.currentTimeMillis();
        request.orderNumber = request.paymentId;
        request.paymentDesc = "Online FPX Settlement";
        // The currency is taken from the first item alone.
        request.currencyCode = items.get(0).currencyCode;
        request.amount = amount;
        // Without account info the name is sent as an empty string rather than null.
        request.customerName = account == null ? "" : account.accountName;
        request.merchantName = activity.getString(R.string.app_name);
        request.languageCode = "EN";
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtras(request.toBundle());
        activity.startActivityForResult(intent, PAYMENT_REQUEST_CODE);
    }

    /** Shows PaymentActivity's result (TxnStatus is the result code, TxnMessage its text). */
    public static void showPaymentResult(MainActivity activity, int resultCode, Intent data) {
        // With no data or no TxnMessage, the alert falls back to the raw result code, for example
        // "Payment not completed (status 0).".
        String message = data == null ? null : data.getStringExtra("TxnMessage");
        activity.showAlert(message != null ? message : "Payment not completed (status " + resultCode + ").");
    }
}
