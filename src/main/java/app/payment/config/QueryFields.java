/*
 * Key lists for the status query: the hashed fields in order, and the settings stripped before
 * sending.
 */
package app.payment.config;

public class QueryFields extends ConfigBase {
    public static String[] queryHashKeys = new String[]{"ServiceID", "PaymentID", "Amount", "CurrencyCode"};
    public static String[] queryConfigKeys = new String[]{"PaymentGateway", "Password", "QueryHashValue"};
}
