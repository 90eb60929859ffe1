/*
 * Holds the key lists and the request model that feed the hosted payment page. A caller fills
 * PaymentRequest and calls toBundle. HostInteractor.load then strips configKeys from that bundle,
 * sends the other non-empty values as URL parameters and hashes the hashKeys values. StatusQuery
 * reads a subset of the same bundle to ask for the final status.
 */
package app.payment.config;

import android.os.Bundle;

public class PaymentFields extends ConfigBase {
    /**
     * Order matters: HostInteractor.load appends the password and then each of these values, in
     * this order, to build the HashValue input, so reordering changes every hash. Keys that
     * toBundle leaves as empty strings, such as MerchantApprovalURL, add nothing to the input.
     */
    public static final String[] hashKeys = new String[]{"ServiceID", "PaymentID", "MerchantReturnURL", "MerchantApprovalURL", "MerchantUnApprovalURL", "MerchantCallBackURL", "Amount", "CurrencyCode", "CustIP", "PageTimeout", "CardNo", "Token"};
    /**
     * SDK-side settings read from the bundle by the payment screen. HostInteractor.load removes
     * each of these keys before building the gateway URL, so none of them is sent as a parameter.
     */
    public static String[] configKeys = new String[]{"PaymentTimeOut", "ExitMessage", "ExitTitle", "PaymentGateway", "Password", "TriggerReturnURL", "CVVOptional", "cardPageEnabled", "TokenizeRequired", "CardType", "CustConsent", "URLExcluded", "QueryCount", "QueryHashValue"};

    /**
     * Request model with empty-string defaults; only these fields can be set by the caller, and
     * every other key is written blank by toBundle.
     */
    public static class PaymentRequest {
        public String currencyCode = "";
        public String paymentMethod = "";
        public String transactionType = "";
        public String serviceId = "";
        public String paymentId = "";
        public String orderNumber = "";
        public String paymentDesc = "";
        public String merchantReturnUrl = "";
        public String amount = "";
        public String customerName = "";
        public String customerEmail = "";
        public String customerPhone = "";
        public String merchantName = "";
        public String merchantCallbackUrl = "";
        public String languageCode = "";
        public String pageTimeout = "";
        public String[] excludedUrls = new String[0];
        /**
         * Default gateway address; GatewayConfig.getPaymentGateway is given the bundle that holds
         * this value under PaymentGateway.
         */
        public String paymentGateway = "https://securepay.gateway.example/IPG/Payment.aspx";
        public String password = "";

        /**
         * Puts every key this SDK reads into a new Bundle, so later getString calls find a value
         * rather than a missing key. HostInteractor.load skips empty strings when it builds the
         * URL, so the blank fields here are never sent.
         */
        public Bundle toBundle() {
            Bundle paramBundle = new Bundle();
            paramBundle.putString("CurrencyCode", this.currencyCode);
            paramBundle.putString("PymtMethod", this.paymentMethod);
            paramBundle.putString("TransactionType", this.transactionType);
            paramBundle.putString("ServiceID", this.serviceId);
            paramBundle.putString("PaymentID", this.paymentId);
            paramBundle.putString("OrderNumber", this.orderNumber);
            paramBundle.putString("PaymentDesc", this.paymentDesc);
            paramBundle.putString("MerchantReturnURL", this.merchantReturnUrl);
            paramBundle.putString("Amount", this.amount);
            paramBundle.putString("CustID", "");
            paramBundle.putString("CustIP", "");
            paramBundle.putString("CustName", this.customerName);
            paramBundle.putString("CustEmail", this.customerEmail);
            paramBundle.putString("CustPhone", this.customerPhone);
            paramBundle.putString("B4TaxAmt", "");
            paramBundle.putString("TaxAmt", "");
            paramBundle.putString("MerchantName", this.merchantName);
            paramBundle.putString("CustMAC", "");
            paramBundle.putString("MerchantApprovalURL", "");
            paramBundle.putString("MerchantUnApprovalURL", "");
            paramBundle.putString("MerchantCallBackURL", this.merchantCallbackUrl);
            paramBundle.putString("LanguageCode", this.languageCode);
            paramBundle.putString("PageTimeout", this.pageTimeout);
            paramBundle.putString("CardHolder", "");
            paramBundle.putString("CardNo", "");
            paramBundle.putString("CardExp", "");
            paramBundle.putString("CardCVV2", "");
            paramBundle.putString("IssuingBank", "");
            paramBundle.putString("BillAddr", "");
            paramBundle.putString("BillPostal", "");
            paramBundle.putString("BillCity", "");
            paramBundle.putString("BillRegion", "");
            paramBundle.putString("BillCountry", "");
            paramBundle.putString("ShipAddr", "");
            paramBundle.putString("ShipPostal", "");
            paramBundle.putString("ShipCity", "");
            paramBundle.putString("ShipRegion", "");
            paramBundle.putString("ShipCountry", "");
            paramBundle.putString("SessionID", "");
            paramBundle.putString("TokenType", "");
            paramBundle.putString("Token", "");
            paramBundle.putString("Param6", "");
            paramBundle.putString("Param7", "");
            paramBundle.putString("EPPMonth", "");
            paramBundle.putString("PromoCode", "");
            paramBundle.putString("ReqToken", "");
            paramBundle.putString("PairingToken", "");
            paramBundle.putString("PairingVerifier", "");
            paramBundle.putString("ReqVerifier", "");
            paramBundle.putString("CheckoutResourceURL", "");
            paramBundle.putString("CardId", "");
            paramBundle.putString("PreCheckoutId", "");
            paramBundle.putString("PaymentGateway", this.paymentGateway);
            paramBundle.putString("Password", this.password);
            paramBundle.putString("HashValue", "");
            paramBundle.putString("QueryHashValue", "");
            paramBundle.putString("ExitTitle", "");
            paramBundle.putString("ExitMessage", "");
            // Hosts listed here may pass SSL errors without a dialog; see
            // HostInteractor.onReceivedSslError.
            paramBundle.putStringArray("URLExcluded", this.excludedUrls);
            paramBundle.putBoolean("TriggerReturnURL", false);
            paramBundle.putBoolean("cardPageEnabled", false);
            paramBundle.putBoolean("CVVOptional", false);
            paramBundle.putBoolean("TokenizeRequired", false);
            paramBundle.putBoolean("CustConsent", false);
            // -1 leaves the payment timer off; HostInteractor.onPageStarted starts a timer only
            // for values above -1, counted in seconds.
            paramBundle.putInt("PaymentTimeOut", -1);
            // Caps how many times StatusQuery asks again while the status stays 2 (pending). With
            // 6, up to seven queries run before a pending status is returned as final.
            paramBundle.putInt("QueryCount", 6);
            return paramBundle;
        }
    }
}
