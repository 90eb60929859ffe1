/*
 * Checks PaymentActivity under Robolectric against GatewayStub, which serves the hosted payment
 * page over local HTTP. open builds a request the way the app does, lays per-test settings over it
 * and starts the activity. fetch and follow then act as the browser: they load the URL the
 * activity sent and follow the page's pay or cancel link, so the gateway records an outcome. Each
 * test then hands URLs, page results and dialog clicks to the activity's WebViewClient, JsBridge
 * and exit dialog by hand. assertResult checks the status and message the activity finishes with.
 */
package com.obsaria.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import app.common.util.DateFormatter;
import app.payment.config.PaymentFields;
import app.payment.web.StatusQuery;

import com.briletia.msebroker_sgt.activities.Harness;
import com.briletia.msebroker_sgt.activities.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /**
     * This counter is appended to the timestamp in each PaymentID, so two opens in the same
     * millisecond still send different IDs, for example "T1700000000000-0" and "T1700000000000-1".
     */
    private static int count;

    /** Starts PaymentActivity with a request as the app's payment item builds it (gateway stub), plus settings (null: left out). */
    private static PaymentActivity open(Bundle settings) throws IOException {
        // The gateway must be listening before a test fetches the URL the activity loaded.
        GatewayStub.ensureStarted();
        Context app = RuntimeEnvironment.getApplication();
        PaymentFields.PaymentRequest request = new PaymentFields.PaymentRequest();
        // The gateway URL and the return URL come from the app's string resources, so the activity
        // talks to whichever server those strings name.
        request.paymentGateway = app.getString(R.string.payment_gateway_url);
        request.merchantReturnUrl = app.getString(R.string.payment_return_url);
        request.transactionType = "SALE";
        request.paymentMethod = "DD";
        request.serviceId = "MSE";
        request.paymentId = "T" + System.currentTimeMillis() + "-" + count++;
        request.currencyCode = "MYR";
        request.amount = "12.5";
        request.merchantName = "MSE Broker";
        Bundle extras = request.toBundle();
        // The settings are added after the request's bundle, so a key they share replaces the
        // request's value, as setting("Amount", "1234567.89") replaces "12.5".
        extras.putAll(settings == null ? new Bundle() : settings);
        // The loop walks a copy of the keys so that entries can be removed while it runs.
        for (String key : extras.keySet().toArray(new String[0])) {
            // A null value is removed rather than kept, so setting(key, null) or putString(key,
            // null) makes the activity see the extra as absent. URLExcluded and HashValue are
            // dropped this way.
            if (extras.get(key) == null) {
                extras.remove(key);
            }
        }
        Intent intent = new Intent(app, PaymentActivity.class).putExtras(extras);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    /**
     * The put method is chosen by runtime type, and null falls through to putString. Any other
     * type, such as a String[], would fail the String cast, which is why the URLExcluded array is
     * put into its own Bundle by hand.
     */
    private static Bundle setting(String key, Object value) {
        Bundle b = new Bundle();
        if (value instanceof Integer) {
            b.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            b.putBoolean(key, (Boolean) value);
        } else {
            b.putString(key, (String) value);
        }
        return b;
    }

    /** Fetches a URL from the stub as the WebView would, not following redirects: {code, body, Location}. */
    public static String[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the gateway's redirect target, such as the return URL
        // carrying the payment status, comes back in the third element instead of being loaded.
        c.setInstanceFollowRedirects(false);
        int code = c.getResponseCode();
        // HttpURLConnection throws on getInputStream for 4xx and 5xx codes, so those bodies are
        // read from the error stream.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[]{String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8), c.getHeaderField("Location")};
    }

    /** Follows the hosted page's link (apay / acancel); returns where the gateway redirects. */
    public static String follow(String page, String id) throws IOException {
        // The pattern needs id to come right before href with a single space between them, so a
        // change in the page's attribute order makes the assertTrue fail.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(m.find());
        // The href is taken from HTML markup, so &amp; is turned back into & before the link is
        // requested.
        return fetch(m.group(1).replace("&amp;", "&"))[2];
    }

    private static String lastUrl(PaymentActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    private static WebViewClient client(PaymentActivity a) {
        return shadowOf(a.webView).getWebViewClient();
    }

    private static WebResourceRequest request(String url) {
        // This is a minimal request for shouldInterceptRequest: always a main-frame GET with no
        // headers, no redirect and no gesture, which only its URL varies.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Presses back and answers the exit dialog. */
    private static void back(PaymentActivity a, int button) {
        // The button is clicked on the latest dialog shown, so the exit dialog must be the last
        // one opened.
        a.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        Harness.idle();
    }

    private static void awaitFinish(PaymentActivity a) throws InterruptedException {
        // Each check first idles for one step, so scheduled work such as a status query retry can
        // run between checks until the activity is finishing.
        Harness.waitFor("the payment result", () -> {
            Harness.idleFor(1);
            return a.isFinishing();
        });
    }

    /**
     * The result code and the TxnStatus extra must agree. The extra defaults to 99, so a missing
     * extra fails for every status but 99. A null message skips the message check, as the -2 and
     * -6767 cases do.
     */
    private static void assertResult(PaymentActivity a, int status, String message) {
        assertTrue(a.isFinishing());
        assertEquals(status, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(status, result.getIntExtra("TxnStatus", 99));
        if (message != null) {
            assertEquals(message, result.getStringExtra("TxnMessage"));
        }
    }

    @Test
    public void paidThroughTheGatewayStubFinishesWithItsStatus() throws Exception {
        PaymentActivity a = open(null);
        String url = lastUrl(a);
        Uri sent = Uri.parse(url);
        // The request's "12.5" is expected to reach the gateway as "12.50", with two decimals.
        assertEquals("12.50", sent.getQueryParameter("Amount"));
        // The gateway URL is where the request goes, and the test expects it not to be sent as a
        // query parameter.
        assertNull(sent.getQueryParameter("PaymentGateway"));
        assertEquals("1", sent.getQueryParameter("sdk"));
        String[] page = fetch(url);
        assertEquals("200", page[0]);
        // Following the pay link makes the gateway record the payment. The Location it answers
        // with is the return URL that carries the status.
        String returned = follow(page[1], "apay");

        // The page is reported as started first, as the WebView would do before it requests the
        // return URL.
        client(a).onPageStarted(a.webView, url, null);
        // A non-null response means the activity intercepted the return URL, and the test expects
        // it to finish with status 0 at once.
        assertNotNull(client(a).shouldInterceptRequest(a.webView, request(returned)));
        assertResult(a, 0, "Transaction Successful");
        String raw = shadowOf(a).getResultIntent().getStringExtra("RawResponse");
        // The raw response is expected to hold the PaymentID that was sent, so it comes from this
        // payment's return URL.
        assertTrue(raw.contains(sent.getQueryParameter("PaymentID")));

        // a large amount keeps its cents; without a HashValue the SDK computes it
        Bundle big = setting("Amount", "1234567.89");
        // A null value makes open drop HashValue altogether, so the activity has no hash extra.
        big.putString("HashValue", null);
        url = lastUrl(open(big));
        assertEquals("1234567.89", Uri.parse(url).getQueryParameter("Amount"));
        // A 200 means the gateway accepted the hash sent for the new amount.
        assertEquals("200", fetch(url)[0]);
    }

    @Test
    public void exitDialogCancelsReadsTheCancelLinkOrAsksTheGateway() throws Exception {
        // before payment, no cancel link: Cancel keeps the page, Exit finishes with -999
        PaymentActivity a = open(null);
        // NEGATIVE closes the dialog and leaves the payment page open.
        back(a, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        // With no cancel link known, Exit is expected to finish with -999 and "Buyer cancelled".
        back(a, DialogInterface.BUTTON_POSITIVE);
        assertResult(a, -999, "Buyer cancelled");

        // on the gateway page with a cancel link carrying the gateway's status
        a = open(null);
        String url = lastUrl(a);
        String cancelled = follow(fetch(url)[1], "acancel");
        // Reporting the gateway URL as finished puts the activity on the gateway page, where a
        // cancel link reported by the page counts.
        client(a).onPageFinished(a.webView, url);
        // This passes the cancel redirect as the page's script would report it. Exit is then
        // expected to finish with status 1, which differs from the -999 given when no link is
        // known.
        a.new JsBridge().getCancelURL(cancelled);
        back(a, DialogInterface.BUTTON_POSITIVE);
        assertResult(a, 1, "Buyer cancelled");

        // away from the gateway page: the status is asked from the gateway
        a = open(null);
        // The pay link is followed so the gateway holds the payment as paid, while the activity is
        // not told.
        follow(fetch(lastUrl(a))[1], "apay");
        // A finished page away from the gateway leaves Exit no cancel link to read, so the
        // activity starts a status query (isVerifying) and is expected to finish with the
        // gateway's status 0.
        client(a).onPageFinished(a.webView, "http://bank.example/fpx/login");
        back(a, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isVerifying);
        awaitFinish(a);
        assertResult(a, 0, "Transaction Successful");

        // an MPE token only warns, and cancels once the page has finished
        a = open(setting("TokenType", "MPE"));
        back(a, DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.eghl_masterpass_prevent_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        client(a).onPageFinished(a.webView, lastUrl(a));
        assertResult(a, -999, "Buyer cancelled");
    }

    @Test
    public void statusQueryRetriesWhilePendingAndFinishesWithTheGatewayStatusOrMinus2() throws Exception {
        // the page times out while the payment is pending: the query retries until the gateway has it paid
        PaymentActivity a = open(setting("PaymentTimeOut", 30));
        String url = lastUrl(a);
        String page = fetch(url)[1];
        client(a).onPageStarted(a.webView, url, null);
        Harness.idleFor(31);
        // The timeout is expected to show "Payment expired." and start verifying with the gateway
        // rather than finish.
        assertEquals("Payment expired.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isVerifying);
        // While verifying, Exit only shows the prevent-back toast, and the assertFalse further
        // down expects the activity still running.
        back(a, DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.eghl_prevent_back_toast_message), ShadowToast.getTextOfLatestToast());
        // The test reaches into the presenter's query target to watch its retry count.
        StatusQuery query = (StatusQuery) a.presenter.queryTarget;
        // The test waits for at least one retry so the gateway has answered "pending" before the
        // payment is made. Following the pay link afterwards lets a later retry see it paid.
        Harness.waitFor("a retry", () -> {
            Harness.idleFor(1);
            return query.retryCount > 0;
        });
        assertFalse(a.isFinishing());
        follow(page, "apay");
        awaitFinish(a);
        assertResult(a, 0, "Transaction Successful");

        // an unreadable page result asks the gateway; still pending after QueryCount retries -> 2
        a = open(setting("QueryCount", 1));
        fetch(lastUrl(a));
        // An empty JSON string and empty markup count as an unreadable page result, which makes
        // the activity ask the gateway.
        a.new JsBridge().getResult("", "");
        awaitFinish(a);
        assertResult(a, 2, "Pending");
        assertEquals(1, ((StatusQuery) a.presenter.queryTarget).retryCount);

        // the gateway refuses the query (wrong password in the hash) -> -2
        a = open(setting("Password", "not-the-password"));
        a.new JsBridge().getResult("{\"TxnMessage\":\"no status\"}", "");
        awaitFinish(a);
        assertResult(a, -2, null);
    }

    @Test
    public void returnUrlIsReadFromItsStatusOrThePageForm() throws Exception {
        PaymentActivity a = open(null);
        String url = lastUrl(a);
        String paid = follow(fetch(url)[1], "apay");
        // The gateway's own URL is not intercepted: null lets the WebView load it.
        assertNull(client(a).shouldInterceptRequest(a.webView, request(url)));
        // the return URL without a status: the page's form is read through the JavaScript bridge
        assertNotNull(client(a).shouldInterceptRequest(a.webView, request(a.merchantReturnUrl)));
        assertFalse(a.isFinishing());
        assertTrue(lastUrl(a).contains("window.HtmlViewer.getResult(convertFormToJson('frmProcessPayment')"));
        // The paid redirect's query, turned into text by DateFormatter.extraParams, stands for
        // what the form script would return.
        a.new JsBridge().getResult(DateFormatter.extraParams(Uri.parse(paid)), "");
        assertResult(a, 0, "Transaction Successful");

        // the form's markup when it gives no JSON
        a = open(null);
        Uri cancelled = Uri.parse(follow(fetch(lastUrl(a))[1], "acancel"));
        // Each query parameter of the cancel redirect becomes a hidden input. This gives markup
        // with no JSON, which the activity must read itself and which is expected to give status
        // 1.
        StringBuilder form = new StringBuilder();
        for (String name : cancelled.getQueryParameterNames()) {
            form.append("\n<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                    .append(cancelled.getQueryParameter(name)).append("\">");
        }
        a.new JsBridge().getResult("", form.toString());
        assertResult(a, 1, "Buyer cancelled");

        // TriggerReturnURL lets the return URL load and reads it when it has finished
        a = open(setting("TriggerReturnURL", true));
        assertNull(client(a).shouldInterceptRequest(a.webView, request(paid)));
        assertFalse(a.isFinishing());
        client(a).onPageFinished(a.webView, paid);
        assertResult(a, 0, "Transaction Successful");
    }

    @Test
    public void cardEntryHandsTheCardToTheGatewayOrCancels() throws Exception {
        // cardPageEnabled with PymtMethod CC is expected to make open start CardEntryActivity for
        // a result before anything is sent.
        Bundle card = setting("cardPageEnabled", true);
        card.putString("PymtMethod", "CC");
        PaymentActivity a = open(card);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        CardEntryActivity entry = Robolectric.buildActivity(CardEntryActivity.class, started).setup().get();
        // Proceed with an empty card number is expected to keep the entry open and set an error on
        // that field.
        entry.findViewById(R.id.cardProceedButton).performClick();
        assertFalse(entry.isFinishing());
        assertNotNull(entry.cardNoText.getError());
        // The spaces are expected to be dropped, and month "7" with year "29" are expected to
        // reach the gateway as CardExp "202907".
        entry.cardNoText.setText("4111 1111 1111 1111");
        entry.holderText.setText("Lee Mei");
        entry.monthText.setText("7");
        entry.yearText.setText("29");
        entry.cvvText.setText("123");
        entry.findViewById(R.id.cardProceedButton).performClick();
        // Robolectric does not pass results between activities, so the entry's result is handed to
        // the payment activity by hand.
        shadowOf(a).receiveResult(started, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        Uri sent = Uri.parse(lastUrl(a));
        assertEquals("4111111111111111", sent.getQueryParameter("CardNo"));
        assertEquals("202907", sent.getQueryParameter("CardExp"));
        assertEquals("200", fetch(sent.toString())[0]);
        // Destroying the activity is expected to stop the status query it started.
        a.onDestroy();
        assertFalse(((StatusQuery) a.presenter.queryTarget).running);

        a = open(card);
        started = shadowOf(a).getNextStartedActivityForResult().intent;
        entry = Robolectric.buildActivity(CardEntryActivity.class, started).setup().get();
        // Back on the card entry is expected to end the payment with -999 and "Buyer cancelled".
        entry.onBackPressed();
        shadowOf(a).receiveResult(started, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        assertResult(a, -999, "Buyer cancelled");
    }

    @Test
    public void certificateAndConnectionFailures() throws Exception {
        // A one-element array lets the anonymous handler record the call, because a local boolean
        // could not be assigned from inside it.
        boolean[] proceeded = {false};
        // Only proceed is overridden, to record that the activity let the load go on.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        SslCertificate cert = new SslCertificate("pay.example", "Test CA", "20240101", "20990101");
        Bundle excluded = new Bundle();
        // URLExcluded lists the hosts whose certificate errors the activity may pass over without
        // asking.
        excluded.putStringArray("URLExcluded", new String[]{"pay.example"});
        PaymentActivity a = open(excluded);
        // The host is exactly pay.example, so the test expects proceed at once and no dialog.
        client(a).onReceivedSslError(a.webView, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://pay.example/3ds"));
        assertTrue(proceeded[0]);
        assertNull(ShadowAlertDialog.getLatestDialog());
        proceeded[0] = false;
        // pay.example.bank.example starts with the listed host but is not equal to it, so the test
        // expects a dialog instead of proceed.
        client(a).onReceivedSslError(a.webView, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://pay.example.bank.example/"));
        assertFalse(proceeded[0]);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // POSITIVE on that dialog is expected to call proceed.
        Harness.idle();
        assertTrue(proceeded[0]);
        // no URLExcluded given: the dialog asks
        PaymentActivity none = open(setting("URLExcluded", null));
        proceeded[0] = false;
        client(none).onReceivedSslError(none.webView, handler, new SslError(SslError.SSL_UNTRUSTED, cert, "https://pay.example/3ds"));
        assertFalse(proceeded[0]);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        // A failed SSL handshake on the page's URL is expected to finish the activity with -6767.
        client(a).onReceivedError(a.webView, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "handshake failed", lastUrl(a));
        assertResult(a, -6767, null);

        // With no active network, a newly opened activity is expected to finish at once with -5454
        // and "No Internet connection".
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertResult(open(null), -5454, "No Internet connection");
    }
}
