/*
 * An InputDialog subclass that adds nothing: its constructor passes the request code, text and ID
 * straight to InputDialog.
 */
package com.trading.mobile.core.ui.dialogs;

import android.content.Context;

import app.dialogs.InputDialog;

/** The dashboard's second dialog: the name of a new favourite group. */
public class SecondaryDialog extends InputDialog {

    public SecondaryDialog(Context context, int requestCode, String text, String id) {
        super(context, requestCode, text, id);
    }
}
