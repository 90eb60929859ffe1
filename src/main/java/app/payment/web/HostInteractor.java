/*
 * Drives the payment web view. load builds the signed gateway URL from the payment bundle, and the
 * WebView callbacks watch page loads for the merchant return URL, the approval URLs and SSL
 * problems, reporting outcomes through the PaymentView callback. A CountDownTimer started on the
 * first page load enforces PaymentTimeOut. reset cancels that timer, and setLoading suppresses
 * return-URL checks in handleUrlLoading.
 */
package app.payment.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import app.common.util.DateFormatter;
import app.pay.GatewayConfig;
import app.payment.config.PaymentFields;
import app.resources.ResourceIds;
import app.webbridge.LightboxClient;
import app.webbridge.WebViewCallback;

public class HostInteractor implements LightboxClient {

    public final Context context;
    public final Bundle bundle;
    public final String baseUrl;
    public final GatewayConfig paymentConfig;
    /**
     * When set, results pass triggerReturnUrl=true to finishWithResult, and the return URL is also
     * checked once a page finishes loading.
     */
    public boolean triggerReturnUrl;
    public CountDownTimer timer;
    /**
     * Prevents a second timer on later page starts; cleared by reset and by TimeoutTimer.onFinish.
     */
    public boolean timerRunning = false;
    public boolean handlingDisabled = false;

    public HostInteractor(Context context, Bundle paymentArgs) {
        this.context = context;
        this.bundle = paymentArgs;
        paymentConfig = GatewayConfig.getInstance();
        baseUrl = paymentConfig.getPaymentGateway(context, paymentArgs);
        triggerReturnUrl = paymentArgs.getBoolean("TriggerReturnURL");
    }

    @Override
    public void reset() {
        // Cancelling stops a pending onTimeout; clearing the flag lets the next onPageStarted
        // start a fresh timer.
        if (timer != null) {
            timer.cancel();
            timerRunning = false;
        }
    }

    @Override
    public void load(WebViewCallback webViewCallback) {
        PaymentView callback = (PaymentView)webViewCallback;
        if (!DateFormatter.isConnected(context)) {
            callback.showNoConnection();
        } else {
            String url;
            if (bundle == null) {
                url = null;
            } else {
                // Works on a copy, so removing the SDK-only keys leaves this.bundle intact for
                // getPassword below.
                Bundle params = new Bundle(bundle);
                Uri uri = Uri.parse(baseUrl);
                // SDK-only settings are not sent to the gateway
                for (String key : PaymentFields.configKeys) {
                    params.remove(key);
                }
                Uri.Builder builder = uri.buildUpon();
                for (String key : params.keySet()) {
                    String value = String.valueOf(params.get(key));
                    // Empty values are left out of the URL, so the blank defaults from
                    // PaymentRequest.toBundle are dropped here.
                    if (!TextUtils.isEmpty(value)) {
                        builder.appendQueryParameter(key, value);
                    }
                }
                // A caller-supplied HashValue is sent as is. Otherwise the hash input is the
                // password followed by the hashKeys values in order: password "k" with ServiceID
                // S1, PaymentID P1, Amount 10.00, CurrencyCode USD and the rest empty gives
                // "kS1P110.00USD".
                if (TextUtils.isEmpty(params.getString("HashValue"))) {
                    String hashKey = GatewayConfig.getInstance().getPassword(context, bundle);
                    StringBuilder hashInput = new StringBuilder().append(hashKey);
                    for (String key : PaymentFields.hashKeys) {
                        hashInput.append(params.getString(key));
                    }
                    builder.appendQueryParameter("HashValue", DateFormatter.hash(hashInput.toString()).trim());
                }
                builder.appendQueryParameter("sdk", context.getString(ResourceIds.version_code));
                url = builder.toString();
            }
            // The presenter's showMessage loads this URL in the web view; a null bundle passes a
            // null URL.
            callback.showMessage(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl, Bundle paymentInfo, WebViewCallback webViewCallback) {
        PaymentView callback = (PaymentView)webViewCallback;
        // Only a failed SSL handshake ends the payment, with code -6767 and
        // "errorCode:description" as the message; other load errors are not acted on here.
        if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            Log.e("HostInteractor", "SSL handshake error");
            Intent result = DateFormatter.buildResultIntent(-6767, errorCode + ":" + description, "");
            callback.finishWithResult(-6767, result, false);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error, Bundle paymentInfo, WebViewCallback webViewCallback) {
        PaymentView callback = (PaymentView)webViewCallback;
        String[] excluded = paymentInfo.getStringArray("URLExcluded");
        boolean ignoring = false;
        // an excluded entry is a host: the error's host or a subdomain of it
        String host = Uri.parse(error.getUrl()).getHost();
        for (String url : excluded == null ? new String[0] : excluded) {
            if (host != null && (host.equals(url) || host.endsWith("." + url))) {
                ignoring = true;
                break;
            }
        }
        if (ignoring) {
            handler.proceed();
        } else {
            callback.showSslDialog(handler);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void handleUrlLoading(WebView view, String url, Bundle paymentInfo, WebViewCallback webViewCallback) {
        PaymentView callback = (PaymentView)webViewCallback;
        // When MerchantApprovalURL is set, only it is matched; otherwise MerchantUnApprovalURL is
        // matched if it is set. A match asks the page for its result through returnToMerchant.
        if (TextUtils.isEmpty(paymentInfo.getString("MerchantApprovalURL")) ? !TextUtils.isEmpty(paymentInfo.getString("MerchantUnApprovalURL")) && url.contains(paymentInfo.getString("MerchantUnApprovalURL")) : url.contains(paymentInfo.getString("MerchantApprovalURL")))
            callback.returnToMerchant(view);
        // setLoading(true) turns off the return-URL check here; handleUrl checks regardless.
        if (!this.handlingDisabled)
            this.checkReturnUrl(view, url, paymentInfo, callback);
    }

    @Override
    public void setLoading(boolean isLoading) {
        handlingDisabled = isLoading;
    }

    @Override
    public void handleUrl(WebView view, String url, Bundle paymentInfo, WebViewCallback webViewCallback) {
        checkReturnUrl(view, url, paymentInfo, (PaymentView) webViewCallback);
    }

    public void checkReturnUrl(WebView view, String url, Bundle paymentInfo, PaymentView callback) {
        // Both sides pass through DateFormatter.normalize before the contains test. A matching URL
        // with a numeric TxnStatus ends the payment: "...?TxnStatus=0&TxnMessage=OK" finishes with
        // 0 and message OK. Without one, the result is read from the page through
        // returnToMerchant.
        if (DateFormatter.normalize(url).contains(DateFormatter.normalize(paymentInfo.getString("MerchantReturnURL")))) {
            Uri uri = Uri.parse(url);
            if (uri.getEncodedQuery() == null || TextUtils.isEmpty(uri.getQueryParameter("TxnStatus")) || !TextUtils.isDigitsOnly(uri.getQueryParameter("TxnStatus"))) {
                callback.returnToMerchant(view);
            } else {
                try {
                    int status = Integer.parseInt(uri.getQueryParameter("TxnStatus"));
                    Intent result = DateFormatter.buildResultIntent(status, uri.getQueryParameter("TxnMessage"), DateFormatter.extraParams(uri));
                    callback.finishWithResult(status, result, triggerReturnUrl);
                } catch (NumberFormatException e) {
                    Log.e("HostInteractor", "TxnStatus is not numerical ", e);
                    callback.returnToMerchant(view);
                }
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bundle paymentInfo, WebViewCallback webViewCallback) {
        PaymentView callback = (PaymentView)webViewCallback;
        callback.showContent();
        int timeoutValue = paymentInfo.getInt("PaymentTimeOut");
        // PaymentTimeOut is in seconds, so 300 gives a 300000 ms timer that ticks each second; the
        // default -1 starts none. onPaymentStarted is called only when a timer starts.
        if (timeoutValue > -1 && !timerRunning) {
            timer = new TimeoutTimer(this, timeoutValue * 1000, 1000, callback);
            callback.onPaymentStarted();
            timer.start();
            timerRunning = true;
        }

        String currentUrl = url.toLowerCase();
        // The path is compared without its query and in lower case, so "Payment.aspx?x=1" matches.
        String pageUrl = currentUrl.split("\\?")[0];
        if (pageUrl.contains("payment.aspx")) {
            // Remove the QR-pay input links from the hosted payment page
            view.loadUrl("javascript: (function a(){$('a[href*=inputFieldsQRPay]').remove();})();");
        }
        callback.loadInitialPage(view);
        callback.loadSecondPage(view);
    }

    @Override
    public void onPageFinished(WebView view, String url, Bundle paymentInfo, WebViewCallback webViewCallback) {
        // a return URL that was let through (TriggerReturnURL) is read once it has loaded
        if (triggerReturnUrl) {
            checkReturnUrl(view, url, paymentInfo, (PaymentView) webViewCallback);
        }
    }
}
