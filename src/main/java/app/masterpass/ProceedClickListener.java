/*
 * Dialog button handler that tells the pending SslErrorHandler to proceed, so the WebView
 * continues loading despite the reported certificate error.
 */
package app.masterpass;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import com.obsaria.sdk.masterpass.MasterPassActivity;

public class ProceedClickListener implements DialogInterface.OnClickListener {
    public final SslErrorHandler handler;

    public ProceedClickListener(MasterPassActivity activity, SslErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.proceed();
    }
}
