/*
 * Dialog button handler that ends the MasterPassActivity through its presenter, reporting a buyer
 * cancellation with result code -999.
 */
package app.masterpass;

import app.common.util.DateFormatter;

import android.content.DialogInterface;

import com.obsaria.sdk.masterpass.MasterPassActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final MasterPassActivity activity;

    public CancelClickListener(MasterPassActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The same code -999 is used as the activity result and passed to the intent that
        // DateFormatter builds with the cancellation message.
        activity.presenter.finishWithResult(-999, DateFormatter.buildResultIntent(-999, "Buyer cancelled", ""));
    }
}
