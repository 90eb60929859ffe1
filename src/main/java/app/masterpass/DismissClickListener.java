/*
 * Dialog button handler whose click does nothing, leaving the activity and its result untouched.
 */
package app.masterpass;

import android.content.DialogInterface;

import com.obsaria.sdk.masterpass.MasterPassActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {


    public DismissClickListener(MasterPassActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
