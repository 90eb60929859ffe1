/*
 * View contract adding HTML loading and finishing with a result to the WebViewCallback operations.
 */
package app.masterpass;

import android.content.Intent;

import app.webbridge.WebViewCallback;

public interface MasterPassView extends WebViewCallback {

    void loadHtml(final String html);
    void finishWithResult(int resultCode, Intent data);

}
