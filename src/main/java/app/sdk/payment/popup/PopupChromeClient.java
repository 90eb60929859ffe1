package app.sdk.payment.popup;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obsaria.sdk.popup.PopupActivity;

/** Closes the popup when its page calls window.close(). */
public class PopupChromeClient extends WebChromeClient {
    public final PopupActivity activity;
    public final WebView webView;

    public PopupChromeClient(PopupActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (window == webView) {
            activity.finish();
        }
    }
}
