/*
 * Serves the imitated gateway from one HttpServer bound to the loopback address, where handle
 * merges the query string and the form body into a single map, with body fields overriding query
 * fields of the same name. It then dispatches to query, complete or paymentPage. The payments map
 * is shared across requests. In complete, the payment's own map is locked and its status changes
 * only while it is still 2, so a second pay or cancel just repeats the redirect. Any
 * RuntimeException becomes an HTTP 500 carrying the exception text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the payment gateway that the payment SDK (PaymentActivity, StatusQuery) talks to.
 * One address, /Payment.aspx:
 * - a payment request (HostInteractor.load: GET with the payment fields, HashValue, sdk): checks HashValue =
 *   SHA-256 hex of PASSWORD + the PaymentFields.hashKeys values (absent = ""), keeps the payment as pending
 *   (TxnStatus 2) and answers the hosted payment page, with links "apay" and "acancel";
 * - PayAction=pay / PayAction=cancel with PaymentID (the page's links): sets the payment paid (0) or failed (1)
 *   and redirects (302) to its MerchantReturnURL with PaymentID, TxnStatus, TxnMessage, Amount, CurrencyCode; a paid
 *   payment is told to the broker (BrokerStub.paid), as a gateway's server-to-server notice;
 * - TransactionType=QUERY (StatusQuery): checks HashValue = SHA-256 hex of PASSWORD + ServiceID + PaymentID +
 *   Amount + CurrencyCode and answers form-encoded fields: TxnExists (0 found, 1 not found), QueryDesc,
 *   TxnStatus (0 paid, 1 failed or not found, 2 pending), TxnMessage, with the request's ids.
 * A bad or missing hash or field is answered with HTTP 400. Payments are kept in memory.
 */
public class GatewayStub {
    public static final int DEFAULT_PORT = 8383;
    /** The merchant password: the same as the manifest meta-data com.epay.eghl.sdk.PASSWORD. */
    public static final String PASSWORD = "gw-pass-01";
    static final String[] PAYMENT_HASH_KEYS = {"ServiceID", "PaymentID", "MerchantReturnURL", "MerchantApprovalURL",
            "MerchantUnApprovalURL", "MerchantCallBackURL", "Amount", "CurrencyCode", "CustIP", "PageTimeout", "CardNo", "Token"};
    static final String[] QUERY_HASH_KEYS = {"ServiceID", "PaymentID", "Amount", "CurrencyCode"};

    private static GatewayStub defaultStub;
    private final HttpServer server;
    /** PaymentID -> the payment request's fields plus "TxnStatus" and "TxnMessage". */
    public final Map<String, Map<String, String>> payments = new ConcurrentHashMap<>();

    private GatewayStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GatewayStub start(int port) throws IOException {
        return new GatewayStub(port);
    }

    public static synchronized GatewayStub ensureStarted() throws IOException {
        if (defaultStub == null) {
            defaultStub = start(DEFAULT_PORT);
        }
        return defaultStub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        start(DEFAULT_PORT);
        System.out.println("GatewayStub on port " + DEFAULT_PORT);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equalsIgnoreCase("/Payment.aspx")) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if ("QUERY".equalsIgnoreCase(q.get("TransactionType"))) {
                query(ex, q);
            } else if (q.containsKey("PayAction")) {
                complete(ex, q.get("PayAction"), payments.get(get(q, "PaymentID")));
            } else {
                paymentPage(ex, q);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void paymentPage(HttpExchange ex, Map<String, String> q) throws IOException {
        String id = get(q, "PaymentID");
        for (String key : new String[]{"ServiceID", "PaymentID", "Amount", "CurrencyCode", "MerchantReturnURL"}) {
            if (get(q, key).isEmpty()) {
                error(ex, "Missing " + key);
                return;
            }
        }
        if (!get(q, "HashValue").equalsIgnoreCase(hash(q, PAYMENT_HASH_KEYS))) {
            error(ex, "Invalid HashValue");
            return;
        }
        Map<String, String> old = payments.get(id);
        if (old != null && !"2".equals(old.get("TxnStatus"))) {
            error(ex, "Duplicate PaymentID");
            return;
        }
        q.put("TxnStatus", "2");
        q.put("TxnMessage", "Pending");
        payments.put(id, q);
        String action = "http://127.0.0.1:" + getPort() + "/Payment.aspx?PaymentID=" + enc(id) + "&amp;PayAction=";
        send(ex, 200, "text/html", page("<h3>" + esc(get(q, "MerchantName")) + "</h3><p>" + esc(get(q, "PaymentDesc")) + "</p><p>"
                + esc(get(q, "CurrencyCode")) + " " + esc(get(q, "Amount")) + "</p>"
                + "<p><a id=\"apay\" href=\"" + action + "pay\">Pay</a></p>"
                + "<p><a id=\"acancel\" href=\"" + action + "cancel\">Cancel</a></p>"));
    }

    private void complete(HttpExchange ex, String action, Map<String, String> p) throws IOException {
        if (p == null || !action.equals("pay") && !action.equals("cancel")) {
            error(ex, "Unknown payment or action");
            return;
        }
        synchronized (p) {
            if ("2".equals(p.get("TxnStatus"))) {
                boolean paid = action.equals("pay");
                p.put("TxnStatus", paid ? "0" : "1");
                p.put("TxnMessage", paid ? "Transaction Successful" : "Buyer cancelled");
                if (paid) {
                    BrokerStub.paid(p);
                }
            }
        }
        String returnUrl = get(p, "MerchantReturnURL");
        String location = returnUrl + (returnUrl.contains("?") ? "&" : "?") + form(p, "PaymentID", "TxnStatus", "TxnMessage", "Amount", "CurrencyCode");
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/html", page("<p>Redirecting</p>"));
    }

    private void query(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!get(q, "HashValue").equalsIgnoreCase(hash(q, QUERY_HASH_KEYS))) {
            send(ex, 400, "text/plain", "Invalid HashValue");
            return;
        }
        Map<String, String> p = payments.get(get(q, "PaymentID"));
        Map<String, String> reply = new LinkedHashMap<>(q);
        reply.remove("HashValue");
        reply.remove("sdk");
        if (p == null || !get(p, "Amount").equals(get(q, "Amount")) || !get(p, "CurrencyCode").equals(get(q, "CurrencyCode"))) {
            reply.put("TxnExists", "1");
            reply.put("QueryDesc", "Transaction not found");
            reply.put("TxnStatus", "1");
            reply.put("TxnMessage", "Transaction not found");
        } else {
            reply.put("TxnExists", "0");
            reply.put("QueryDesc", "Transaction found");
            reply.put("TxnStatus", p.get("TxnStatus"));
            reply.put("TxnMessage", p.get("TxnMessage"));
        }
        send(ex, 200, "text/plain", form(reply, reply.keySet().toArray(new String[0])));
    }

    static String hash(Map<String, String> q, String[] keys) {
        StringBuilder input = new StringBuilder(PASSWORD);
        for (String key : keys) {
            input.append(get(q, key));
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(input.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String get(Map<String, String> q, String key) {
        String value = q.get(key);
        return value == null ? "" : value;
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String form(Map<String, String> map, String... keys) {
        StringBuilder out = new StringBuilder();
        for (String key : keys) {
            out.append(out.length() == 0 ? "" : "&").append(enc(key)).append('=').append(enc(get(map, key)));
        }
        return out.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>Payment</title></head><body>" + body + "</body></html>";
    }

    private static void error(HttpExchange ex, String message) throws IOException {
        send(ex, 400, "text/html", page("<p>" + esc(message) + "</p>"));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
