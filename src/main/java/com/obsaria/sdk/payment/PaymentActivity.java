/*
 * Hosts a payment web page in the base activity's WebView and turns its outcome into an activity
 * result. onCreate normalises the launch extras, then either starts the card-entry activity
 * (request 322) or calls initialize directly. onActivityResult either resumes with the card page's
 * extras or passes its cancel status straight back. initialize wires a WebViewClient and a
 * JavaScript bridge named HtmlViewer, then asks the presenter's web interactor to load. Page
 * callbacks are delegated to that interactor, while injectResultScript makes the page call
 * getResult with its form data, which ends the activity through the presenter; the presenter's
 * StatusQuery target carries the shared loading and exit flags.
 */
package com.obsaria.sdk.payment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.payment.web.ExitDialogListener;
import app.payment.web.NoopDialogListener;
import app.payment.web.PaymentHost;
import app.payment.web.PaymentPresenter;
import app.payment.web.StatusQuery;
import app.resources.ResourceIds;

import app.common.util.DateFormatter;

import com.obsaria.sdk.PaymentBaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PaymentActivity extends PaymentBaseActivity implements PaymentHost{

    public static final int INITIAL_STATE;

    public PaymentPresenter presenter;

    /**
     * Result code used both when the card-entry activity reports it was closed and when a buyer's
     * exit request is completed after a page finishes loading.
     */
    private static final int DEFAULT_STATUS = -999;

    /**
     * While true, onPageFinished returns at once, so neither currentPageUrl nor the exit check is
     * updated.
     */
    public boolean closed= false;

    public Bundle extras;

    /**
     * Holds the MerchantReturnURL extra with every ';' turned into '&'; while triggerReturnUrl is
     * false, requests whose normalized URL contains it are answered locally.
     */
    public String merchantReturnUrl = "";

    public String currentPageUrl = "";

    /**
     * Set by the page through the bridge's getCancelURL with the href of the element whose id is
     * acancel.
     */
    public String cancelUrl = "";

    /**
     * Defines a page function returning the innerHTML of the first element with the given name, or
     * '' when there is none; getResult uses it only when the JSON result is empty.
     */
    public String formContentScript = "function getFormContent(formName) {" +
            "var form = document.getElementsByName(formName)[0];" +
            "if (typeof form != \"undefined\") {return form.innerHTML;}" +
            "return '';" +
            "}";

    /**
     * Defines a page function mapping each input's name to its value in the named form; it walks
     * the inputs from last to first, so on duplicate names the first input in document order wins,
     * and it returns '' when the form is absent.
     */
    public String formToJsonScript = "function convertFormToJson(formName) {" +
            "if (typeof document.forms[formName] != \"undefined\") {" +
            "var inputs = document.forms[formName].getElementsByTagName('input');" +
            "var resultObj = {};" +
            "for (var i = inputs.length - 1; i >= 0; i--) {" +
            "resultObj[inputs[i].name] = inputs[i].value;}" +
            "return JSON.stringify(resultObj);} return ''}";

    /**
     * A javascript: URL stored as the base activity's initialPageUrl; when an element with id
     * acancel exists it reports that element's href through getCancelURL.
     */
    public String cancelLinkScript = "javascript:" +
            "if (document.getElementById(\"acancel\") !== null) { " +
            "window.HtmlViewer.getCancelURL(document.getElementById(\"acancel\").href) };";

    /**
     * Defines onLoadJs, which lets the page switch multiple-window support through
     * closeSupportMultipleWindow; stored as the base activity's secondPageUrl.
     */
    public String popupCloseScript = "javascript: " +
            "function onLoadJs(isSupport) { " +
            "window.HtmlViewer.closeSupportMultipleWindow(isSupport); }";

    public String exitTitle                = "";
    public String exitMessage              = "";
    public boolean triggerReturnUrl        = false;
    /**
     * True from launching card entry until its result arrives; onDestroy relies on it because no
     * presenter exists during that time.
     */
    public boolean cardEntryStarted        = false;
    /**
     * Set in onCreate when the PaymentGateway extra equals one fixed URL, ignoring case;
     * initialize uses it as the starting multiple-window setting.
     */
    public boolean isSecurePayGateway      = false;

    static {
        INITIAL_STATE = 0;
    }


    /////////////////////////////////////////////////////////////////////////////
    public final void initialize(Bundle bundle) {
        presenter = new PaymentPresenter(this, this, bundle);

        webView.setWebViewClient(new PaymentWebViewClient());
        webView.addJavascriptInterface(new JsBridge(), "HtmlViewer");

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportMultipleWindows(isSecurePayGateway);

        exitTitle        = bundle.getString("ExitTitle");
        exitMessage      = bundle.getString("ExitMessage");
        triggerReturnUrl = bundle.getBoolean("TriggerReturnURL");

        String returnUrl = bundle.getString("MerchantReturnURL");
        // Example: "a=1;b=2" becomes "a=1&b=2"; an empty or null value is kept as it is.
        merchantReturnUrl = !TextUtils.isEmpty(returnUrl) && returnUrl.contains(";") ?
                returnUrl.replace(";", "&") : returnUrl;

        // Resource strings are used only when the extras give no dialog text.
        if (TextUtils.isEmpty(exitTitle)) {
            exitTitle = getResources().getString(ResourceIds.eghl_cancel_dialog_title);
        }

        if (TextUtils.isEmpty(exitMessage)) {
            exitMessage = getResources().getString(ResourceIds.eghl_cancel_dialog_message);
        }

        // Both scripts are set on the base activity before the load begins.
        initialPageUrl = cancelLinkScript;
        secondPageUrl = popupCloseScript;
        presenter.webInteractor.load(presenter);
    }
    ////////////////////////////////////////////////////////////////////////////
    public void finishWithResult(int resultCode, Intent intent, boolean destroyResource) {
        // The pending load is stopped only when destroyResource is false; because WebView calls
        // belong on the main thread, a call from any other thread posts the stop to the WebView.
        if (!destroyResource) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                webView.stopLoading();

            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.stopLoading();
                    }
                });
            }
        }

        // The result is set before finish so the calling activity receives it.
        setResult(resultCode, intent);
        finish();
    }
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // setCancelable(false) means the dialog closes only through Exit or Cancel, using the exit
        // texts gathered in initialize.
        PaymentActivity host = (PaymentActivity) presenter.activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setTitle(host.exitTitle);
        builder.setMessage(host.exitMessage);
        builder.setCancelable(false);
        builder.setPositiveButton("Exit", new ExitDialogListener(host));
        builder.setNegativeButton("Cancel", new NoopDialogListener(host));
        builder.create().show();
    }
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These extras are edited in place and then passed either to card entry or to initialize.
        extras = getIntent().getExtras();

        // Expects PaymentGateway, Amount, TokenType, Token, CustIP and PymtMethod to be present in
        // the extras.
        isSecurePayGateway =
                extras.getString("PaymentGateway").equalsIgnoreCase("https://securepay.gateway.example/ipg/payment.aspx");

        boolean cardPageEnabled = extras.getBoolean("cardPageEnabled");
        String paymentMode      = extras.getString("PymtMethod");

        // The English locale keeps '.' as the decimal separator; with pattern 0.00, "12.5" becomes
        // "12.50", "3" becomes "3.00" and "7.456" becomes "7.46". An empty Amount is left
        // unchanged.
        DecimalFormat numberFormat = (DecimalFormat)NumberFormat
                .getNumberInstance(java.util.Locale.ENGLISH);
        numberFormat.applyPattern("0.00");

        if (extras.getString("Amount").length() > 0) {
            extras.putString("Amount", numberFormat.format(Double.parseDouble(extras.getString("Amount"))));
        }

        // For SOP tokens with a non-empty Token, an empty CustIP is filled with PaymentID.
        if (extras.getString("TokenType").equalsIgnoreCase("SOP") && !extras.getString("Token").isEmpty()) {
            if (extras.getString("CustIP").isEmpty()){
                extras.putString("CustIP", extras.getString("PaymentID"));
            }
        }

        if (extras.getBoolean("CustConsent")){
            extras.putString("CustOCP", "ON");
            extras.putString("PMEntry", "1");
        }

        //activity switch if credit card mode
        if (cardPageEnabled && paymentMode.equalsIgnoreCase("cc")) {
            Intent cardPageIntent = new Intent(PaymentActivity.this, CardEntryActivity.class);
                   cardPageIntent.putExtras(extras);
            // The result comes back to onActivityResult, which does not check this request code.
            startActivityForResult(cardPageIntent, 322);
            cardEntryStarted   = true;

        } else {
            initialize(extras);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only when initialize has run is there a presenter to stop: this path ends the status
        // query and resets the interactor, while the card-entry path only clears the cache.
        if (!cardEntryStarted) {
            ((StatusQuery) presenter.queryTarget).running = false;
            presenter.webInteractor.reset();

        } else {
            webView.clearCache(true);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public final void injectResultScript(WebView view) {
        final StringBuilder builder = new StringBuilder();
        builder.append("javascript: ");
        builder.append(formToJsonScript);
        builder.append(";");
        builder.append(formContentScript);
        builder.append(";");
        builder.append("window.HtmlViewer.getResult(convertFormToJson('frmProcessPayment')");
        builder.append(", getFormContent('frmProcessPayment'))");
        view.loadUrl(builder.toString());
        view.clearCache(true);
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //check card page activity closed request
        if (resultCode == DEFAULT_STATUS) {
            // A closed card page passes its status straight back; any other result resumes payment
            // with the extras the card page returned in place of the originals.
            setResult(DEFAULT_STATUS, data);
            finish();

        } else {
           // Cleared so onDestroy does the full presenter cleanup from now on.
           cardEntryStarted = false;
           initialize(data.getExtras());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public class JsBridge {
        @JavascriptInterface
        public void getResult(String jsonResult, String viewContent) {
            StatusQuery state = (StatusQuery) presenter.queryTarget;
            // Both paths need TxnStatus as an integer and TxnMessage; bad JSON, a missing key or a
            // non-numeric status all end in onResultError.
            if (!TextUtils.isEmpty(jsonResult)) {
                try {
                    JSONObject result = new JSONObject(jsonResult);
                    int status = Integer.parseInt(result.getString("TxnStatus"));
                    String message = result.getString("TxnMessage");
                    presenter.finishWithResult(status, DateFormatter.buildResultIntent(status, message, result.toString()), state.triggerReturnUrl);
                } catch (Exception e) {
                    presenter.onResultError();
                }
            } else if (!TextUtils.isEmpty(viewContent)) {
                // read the name/value pairs of the form's input fields from its markup
                try {
                    // Example: a line holding name="TxnStatus" value="0" adds TxnStatus with value
                    // 0. Lines lacking both attributes are skipped, and a later line with the same
                    // name overwrites an earlier one.
                    String[] lines = viewContent.split("\n");
                    JSONObject result = new JSONObject();
                    for (int i = 0; i < lines.length; i++) {
                        String line = lines[i].trim();
                        Matcher matcher = Pattern.compile("name=\"(.+)\".+value=\"(.*)\"").matcher(line);
                        if (matcher.find()) {
                            result.put(matcher.group(1), matcher.group(2));
                        }
                    }
                    int status = Integer.parseInt(result.getString("TxnStatus"));
                    String message = result.getString("TxnMessage");
                    presenter.finishWithResult(status, DateFormatter.buildResultIntent(status, message, result.toString()), state.triggerReturnUrl);
                } catch (Exception e) {
                    presenter.onResultError();
                }
            } else {
                // Neither the JSON nor the markup was supplied.
                presenter.onResultError();
            }
        }

        @JavascriptInterface
        public void getCancelURL(String url) {
            cancelUrl = url;
        }

        @JavascriptInterface
        public void closeSupportMultipleWindow(boolean isSupport) {
            // WebView settings are changed on the UI thread, since this bridge call arrives on a
            // background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run(){
                    webView.getSettings().setSupportMultipleWindows(isSupport);
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    ////////////////////////////////////////////////////////////////////////////
    public class PaymentWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("PaymentActivity", "onPageStarted: PAGE STARTED");
            presenter.webInteractor.onPageStarted(view, url, presenter.bundle, presenter);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (closed) {
                return;
            }

            // Recorded before delegating, so the interactor's page-finished handling and any later
            // reads see this page's URL.
            currentPageUrl = url;

            presenter.webInteractor.onPageFinished(view, url, presenter.bundle, presenter);
            StatusQuery state = (StatusQuery) presenter.queryTarget;
            state.loading = false;
            // An exit requested while loading is completed here with the cancel status, and the
            // flag is cleared so the cancel result is not sent twice.
            if (state.exitRequested) {
                presenter.finishWithResult(DEFAULT_STATUS, DateFormatter.buildResultIntent(DEFAULT_STATUS, "Buyer cancelled", ""), false);
                state.exitRequested = false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e("PaymentActivity", "onReceivedSSLError: " + error.toString());
            presenter.webInteractor.onReceivedSslError(view, handler, error, presenter.bundle, presenter);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e("PaymentActivity", "onReceivedError: " + errorCode + ":: description: " + description);
            presenter.webInteractor.onReceivedError(view, errorCode, description, failingUrl, presenter.bundle, presenter);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {
            // Every request marks the interactor as loading. When triggerReturnUrl is false and
            // the request matches the return URL, the interactor handles the URL and the bundled
            // sdk.html asset is served in place of the merchant page.
            presenter.webInteractor.setLoading(true);
            if (!triggerReturnUrl) {
                // the merchant return URL is answered with a local page instead
                if (DateFormatter.normalize(request.getUrl().toString()).contains(DateFormatter.normalize(merchantReturnUrl))) {
                    presenter.webInteractor.handleUrl(view, request.getUrl().toString(), presenter.bundle, presenter);

                    WebResourceResponse wrs = null;
                    try {
                        InputStream localCopy = getAssets().open("sdk.html");
                        wrs = new WebResourceResponse("text/html", "UTF-8", localCopy);

                    } catch (IOException ignored) {
                    }

                    return wrs;
                }
            }

            // Any other request loads normally.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            // This older overload answers a matching URL with a fixed "In progress..." body,
            // without calling handleUrl or setLoading.
            if (!triggerReturnUrl) {
                if (DateFormatter.normalize(url).contains(DateFormatter.normalize(merchantReturnUrl))) {
                    WebResourceResponse wrs = null;
                    InputStream temp = new StringBufferInputStream("In progress...");
                    wrs = new WebResourceResponse("text/css", "UTF-8", temp);
                    return wrs;
                }
            }

            return super.shouldInterceptRequest(view, url);
        }
    }
}
