/*
 * Resolves the payment gateway and password for a payment. Each lookup prefers the value in the
 * payment Bundle and falls back to the application's manifest meta-data. When neither source has a
 * value it logs the cause and returns null. getInstance creates one shared instance lazily.
 */
package app.pay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public final class GatewayConfig {
    public static GatewayConfig instance;

    public String getPaymentGateway(final Context context, final Bundle paymentInfo) {
        String paymentGateway = null;
        // An empty string counts as unset, so "" in the bundle falls through to the manifest
        // lookup.
        if (!TextUtils.isEmpty(paymentInfo.getString("PaymentGateway"))) {
            paymentGateway = paymentInfo.getString("PaymentGateway");
        } else {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                paymentGateway = metaData.getString("com.epay.eghl.sdk.PAYMENT_GATEWAY");
            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                Log.e("EGHL", "Payment Gateway not found. Set it via PaymentParams.Builder or add a meta-data in the Manifest with the name of com.epay.eghl.sdk.PAYMENT_GATEWAY", e);
            }
        }
        return paymentGateway;
    }

    public String getPassword(final Context context, final Bundle paymentInfo) {
        String password = null;
        // The password follows the same order: a non-empty bundle value wins, and otherwise the
        // manifest entry is used.
        if (!TextUtils.isEmpty(paymentInfo.getString("Password"))) {
            password = paymentInfo.getString("Password");
        } else {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                password = metaData.getString("com.epay.eghl.sdk.PASSWORD");
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("EGHL", "Password not found. Set it via PaymentParams.Builder or add a meta-data in the Manifest with the name of com.epay.eghl.sdk.PAYMENT_GATEWAY", e);
            } catch (NullPointerException e) {
                Log.e("EGHL", "Password not found. Set it via PaymentParams.Builder or add a meta-data in the Manifest with the name of com.epay.eghl.sdk.PASSWORD", e);
            }
        }
        return password;
    }

    /**
     * Synchronized so that concurrent first calls share a single instance.
     */
    public static synchronized GatewayConfig getInstance() {
        if (instance == null) {
            instance = new GatewayConfig();
        }
        return instance;

    }
}
