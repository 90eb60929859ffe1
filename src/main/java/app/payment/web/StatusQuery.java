/*
 * Asks the gateway for a transaction's final status with a signed GET request and reports it
 * through PaymentView.finishWithResult. A pending reply (TxnStatus 2) schedules a RetryTimer,
 * which calls queryStatus again after five seconds, up to QueryCount retries. The class also holds
 * the flags that ExitDialogListener and PaymentPresenter share: paymentFinished, mpeToken and
 * exitRequested.
 */
package app.payment.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.util.DateFormatter;
import app.pay.GatewayCallback;
import app.pay.GatewayConfig;
import app.pay.GatewayErrorCallback;
import app.pay.TlsSocketFactory;
import app.payment.config.QueryFields;
import app.resources.ResourceIds;
import app.webbridge.WebViewTarget;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class StatusQuery implements QueryTarget {

    public final boolean triggerReturnUrl;
    public Context context;
    public String hostUrl;
    public GatewayConfig paymentConfig;
    /**
     * Set once verification starts; after that the exit dialog only shows the back warning.
     */
    public boolean paymentFinished = false;
    public boolean mpeToken = false;
    public boolean exitRequested = false;
    /**
     * Retries made so far; RetryTimer adds one before each repeated query.
     */
    public int retryCount = 0;
    /**
     * Retries are scheduled only while this is true.
     */
    public boolean running = true;
    public boolean loading = false;

    public StatusQuery(Context context, Bundle paymentArgs) {
        this.context = context;
        paymentConfig = GatewayConfig.getInstance();
        hostUrl = paymentConfig.getPaymentGateway(context, paymentArgs);
        // TokenType "MPE", in any letter case, blocks leaving through the exit dialog.
        mpeToken = paymentArgs.getString("TokenType").equalsIgnoreCase("MPE");
        triggerReturnUrl = paymentArgs.getBoolean("TriggerReturnURL");
    }

    public void queryStatus(Bundle bundle, PaymentView view) {
        GatewayConfig paymentConfig = GatewayConfig.getInstance();
        String amount = bundle.getString("Amount");
        String currency = bundle.getString("CurrencyCode");
        String id = bundle.getString("PaymentID");
        String serviceId = bundle.getString("ServiceID");
        String method = bundle.getString("PymtMethod");
        String url = bundle.getString("PaymentGateway");
        String password = bundle.getString("Password");
        String hash = bundle.getString("QueryHashValue");
        // The query works on a copy of these nine keys; later steps read them from that copy.
        Bundle bundleQuery = new Bundle();
        bundleQuery.putString("TransactionType", "QUERY");
        bundleQuery.putString("PymtMethod", method);
        bundleQuery.putString("ServiceID", serviceId);
        bundleQuery.putString("Amount", amount);
        bundleQuery.putString("CurrencyCode", currency);
        bundleQuery.putString("PaymentID", id);
        bundleQuery.putString("PaymentGateway", url);
        bundleQuery.putString("Password", password);
        bundleQuery.putString("QueryHashValue", hash);

        final Context context = this.context;
        WebViewTarget listener = new WebViewTarget() {
            // the gateway answers with form-encoded fields; TxnStatus 2 is pending
            @Override
            public void onResponse(String response) {
                // Prefixing "?" makes the reply a query string, so "TxnStatus=0&TxnMessage=OK"
                // reads as status 0 with message OK. An empty or non-integer TxnStatus is treated
                // as a failed query.
                Uri reply = Uri.parse("?" + response.trim());
                String txnStatus = reply.getQueryParameter("TxnStatus");
                if (TextUtils.isEmpty(txnStatus) || !txnStatus.matches("-?\\d+")) {
                    onError(new IllegalStateException("Unreadable status reply: " + response));
                    return;
                }
                int status = Integer.parseInt(txnStatus);
                // With QueryCount 6, retryCount runs from 0 to 6. A status that stays 2 therefore
                // gives one query plus six retries, and the seventh reply is reported as 2.
                if (status == 2 && running && retryCount < bundle.getInt("QueryCount")) {
                    new RetryTimer(StatusQuery.this, bundle, view, 5000, 1000).start();
                    return;
                }
                Intent result = DateFormatter.buildResultIntent(status, reply.getQueryParameter("TxnMessage"), DateFormatter.extraParams(reply));
                view.finishWithResult(status, result, StatusQuery.this.triggerReturnUrl);
            }

            @Override
            public void onError(Exception exception) {
                // Any failure ends the payment with -2 rather than retrying.
                Intent result = DateFormatter.buildResultIntent(-2, "Getting status from the server failed.", "");
                view.finishWithResult(-2, result, StatusQuery.this.triggerReturnUrl);
            }
        };
        Bundle params = new Bundle(bundleQuery);
        // The gateway URL and password are read before the config keys are removed from params
        // below, since both are looked up from that bundle.
        String gatewayUrl = paymentConfig.getPaymentGateway(context, params);
        String hashKey = paymentConfig.getPassword(context, params);
        RequestQueue queue;
        // API 19 and below use a custom socket factory
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack stack;
            // If TlsSocketFactory cannot be built, either exception falls back to a plain
            // HurlStack.
            try {
                stack = new HurlStack(null, new TlsSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            queue = DateFormatter.newRequestQueue(context, stack);
        } else {
            queue = DateFormatter.newRequestQueue(context, null);
        }
        String[] hashKeys = QueryFields.queryHashKeys;
        String[] configKeys = QueryFields.queryConfigKeys;
        Uri.Builder builder = Uri.parse(gatewayUrl).buildUpon();
        StringBuilder hashInput = new StringBuilder();
        // The caller's QueryHashValue is used when the password is empty. A NullPointerException
        // while building the hash, as from a null password, also leaves it in place.
        String hashValue = params.getString("QueryHashValue");
        try {
            if (!hashKey.isEmpty()) {
                hashInput.append(hashKey);
                // The hash input is the password followed by ServiceID, PaymentID, Amount and
                // CurrencyCode, e.g. "kS1P110.00USD".
                for (String key : hashKeys) {
                    hashInput.append(params.getString(key));
                }
                hashValue = DateFormatter.hash(hashInput.toString()).trim();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Removing PaymentGateway, Password and QueryHashValue leaves TransactionType, PymtMethod,
        // ServiceID, Amount, CurrencyCode and PaymentID as the parameters sent.
        for (String key : configKeys) {
            params.remove(key);
        }
        for (String key : params.keySet()) {
            builder.appendQueryParameter(key, params.getString(key));
        }
        builder.appendQueryParameter("HashValue", hashValue);
        builder.appendQueryParameter("sdk", context.getString(ResourceIds.version_code));
        String queryUrl = builder.build().toString();
        Request<String> request = new StringRequest(Request.Method.GET, queryUrl, new GatewayCallback(paymentConfig, listener), new GatewayErrorCallback(paymentConfig, listener));
        // Volley DefaultRetryPolicy arguments: initial timeout 0 ms, one retry, backoff multiplier
        // 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        queue.add(request);
    }

}
