/*
 * Dialog button handler that cancels the pending SslErrorHandler, so the WebView abandons the load
 * that hit the certificate error.
 */
package app.masterpass;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import com.obsaria.sdk.masterpass.MasterPassActivity;

public class CancelSslClickListener implements DialogInterface.OnClickListener {
    public final SslErrorHandler handler;


    public CancelSslClickListener(MasterPassActivity activity, SslErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.cancel();
    }
}
