/*
 * Handles the confirmOrder reply sent from OrderPreviewListener. Every outcome first goes through
 * finish(), which stops on a detached screen and otherwise hides the progress view and re-enables
 * the order button. After that, success shows a result dialog, failure a message, and an error a
 * timeout message or a no-network alert.
 */
package app.listeners;

import android.view.View;

import app.api.ApiClient;

import com.briletia.msebroker_sgt.activities.R;
import com.briletia.msebroker_sgt.activities.fragment.TradeFragment;

import java.net.SocketTimeoutException;

/**
 * Reads the confirm reply, in the new-order form "DA,...*code*orderNo" (code 1 or 2 accepted)
 * or "DA,...*code*error". An accepted order closes the screen when its result is dismissed.
 */
public class OrderConfirmListener implements ApiClient.Callback {
    public final TradeFragment fragment;

    /** The pin was needed for the order itself; the confirm goes by order number. */
    public OrderConfirmListener(TradeFragment fragment, String pin) {
        this.fragment = fragment;
    }

    /**
     * Returns false when the fragment is detached, and callers then do nothing else.
     */
    private boolean finish() {
        if (!fragment.isAdded())
            return false;
        fragment.progressLayout.setVisibility(View.GONE);
        fragment.orderButton.setEnabled(true);
        fragment.orderButton.setFocusable(true);
        return true;
    }

    @Override
    public void onSuccess(String response) {
        if (!finish())
            return;
        if (fragment.isSessionExpired(response))
            return;
        // Splits on '*'. For "DA,x*1*12345", parts[1] is "1" and the order number 12345 is shown
        // as confirmed with false. For "DA,x*9*Bad price", "Bad price" is shown with true. With
        // two parts or fewer, error_trade is shown.
        String[] parts = response.trim().split("\\*");
        if (parts.length > 2 && (parts[1].equals("1") || parts[1].equals("2")))
            fragment.showResultDialog(fragment.getString(R.string.order_confirmed, parts[2]), false);
        else
            fragment.showResultDialog(parts.length > 2 ? parts[2] : fragment.getString(R.string.error_trade), true);
    }

    @Override
    public void onFailure(String message) {
        if (finish())
            fragment.showMessage(message);
    }

    @Override
    public void onError(Throwable error) {
        if (!finish())
            return;
        // A timeout shows connection_timeout as a message; any other error raises an alert on the
        // activity.
        if (error instanceof SocketTimeoutException)
            fragment.showMessage(fragment.getString(R.string.connection_timeout));
        else
            fragment.mainActivity.showAlert(fragment.getString(R.string.no_network));
    }
}
