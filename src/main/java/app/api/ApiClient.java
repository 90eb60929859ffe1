/*
 * Sends broker requests as URL-encoded form POSTs on a shared thread pool and hands each reply
 * back on the main thread through a Callback. Public request methods build a parameter map, store
 * the callback in the shared callback field and call enqueue. enqueue snapshots that callback,
 * adds the stored session and user ids unless they were already supplied, and runs post off the UI
 * thread. An HTTP 200 reply goes to onSuccess, any other status to onFailure with the body or
 * status message, and an IOException to onError. Service only builds Request objects, and enqueue
 * sends one with whatever callback is set at that moment.
 */
package app.api;

import app.utils.FormatUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.data.models.AccountInfo;
import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one HTTP client to the broker (R.string.api_url). Each request is a form POST to base + path,
 * sent on a background thread; the reply goes to callback on the main thread. The stored session id
 * ("sid") and user id ("uid") go with every request. Paths and replies: stubs/src/stubs/BrokerStub.java.
 */
public class ApiClient {

    /**
     * At most one of these methods runs per request, on the main thread, and none runs when no
     * callback was set.
     */
    public interface Callback {
        void onSuccess(String response);

        void onFailure(String message);

        void onError(Throwable error);
    }

    /**
     * Shared by all clients. A cached pool adds threads as needed, so concurrent requests do not
     * wait on each other.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Milliseconds, applied separately to connecting and to each read, so one request can take
     * longer than 15 s in total.
     */
    static final int TIMEOUT = 15000;

    /**
     * Shared by all requests of this client. send overwrites it and enqueue copies it at call
     * time, so a later send never redirects a reply already queued.
     */
    public Callback callback;
    public final Service service = new Service();
    public final Context context;

    public ApiClient(Context context) {
        this(context, 0);
    }

    public ApiClient(Context context, int mode) {
        this.context = context;
    }

    public static class Request {
        public final String path;
        public final Map<String, String> params;

        public Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    public class Service {
        /**
         * Keys and values become strings through String.valueOf, so a null value is sent as the
         * text "null". Their order is the HashMap's iteration order, which is unspecified.
         */
        public Request requestLogin(HashMap map) {
            Map<String, String> params = new LinkedHashMap<>();
            for (Object key : map.keySet()) {
                params.put(String.valueOf(key), String.valueOf(map.get(key)));
            }
            return new Request("login", params);
        }

        public Request requestIntBrdMsg() {
            return new Request("intbrdmsg", new LinkedHashMap<String, String>());
        }

        public Request requestFavGroupList() {
            return new Request("favgroups", new LinkedHashMap<String, String>());
        }

        /** The params carry the command as the value of the empty key ("neworderadvanced"). */
        public Request requestSendNewOrder(LinkedHashMap<String, String> params) {
            return new Request("trade", params);
        }

        /**
         * Sends "tradinglimit" under the empty key, then the client, broker and user ids. Because
         * uid is given explicitly, enqueue does not add the stored one.
         */
        public Request requestTradingLimit(String clientCode, String brokerId, String userId) {
            return new Request("trade", params("", "tradinglimit", "clnt", clientCode, "bid", brokerId, "uid", userId));
        }
    }

    /**
     * Pairs the arguments as key then value. An odd trailing key is dropped, so ("a","1","b")
     * gives {a=1}. A repeated key keeps its first position and takes the last value.
     */
    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The callback has to be stored before enqueue, because enqueue reads the field rather than
     * taking a parameter.
     */
    void send(Callback cb, String path, Map<String, String> params) {
        callback = cb;
        enqueue(new Request(path, params));
    }

    public void confirmOrder(String userId, String orderNo, Callback cb) {
        send(cb, "trade", params("", "confirmorder", "uid", userId, "ordno", orderNo));
    }

    /**
     * The session id is given explicitly here, so enqueue will not replace it with the stored one.
     */
    public void requestOrderStatus(AccountInfo session, String sessionId, String from, String count, Callback cb) {
        send(cb, "orderstatus", params("sid", sessionId, "acc", session.accountId, "clnt", session.clientId,
                "from", from, "count", count));
    }

    public void requestPortfolios(String accountId, String clientId, String type, Callback cb) {
        send(cb, "portfolios", params("acc", accountId, "clnt", clientId, "type", type));
    }

    public void fetchNews(String newsKey, Callback cb) {
        send(cb, "news", params("key", newsKey));
    }

    public void addFavoriteGroup(Callback cb, String groupName) {
        send(cb, "favgroupadd", params("name", groupName));
    }

    /** action "a" adds the stock to the group, "d" removes it. */
    public void updateFavoriteGroup(Callback cb, String groupId, String stockCode, String action) {
        send(cb, "favgroupupdate", params("gid", groupId, "code", stockCode, "act", action));
    }

    /** pin as typed; it is encrypted here with EN_KEY. */
    public void cancelOrder(String orderNo, String pin, Callback cb) {
        send(cb, "trade", params("", "cancelorder", "ordno", orderNo,
                "pwd", FormatUtils.encrypt(pin, context.getString(R.string.EN_KEY))));
    }

    public void requestBankList(Callback cb) {
        // Sends no params of its own, though enqueue still adds sid and uid when they are stored.
        send(cb, "banks", params());
    }

    public void requestWithdrawalStatus(Callback cb) {
        send(cb, "withdrawal", params());
    }

    public void requestSettlementList(Callback cb) {
        send(cb, "settlements", params());
    }

    /** mode 0: deposits, 1: settlements. */
    public void requestPaymentStatus(int mode, Callback cb) {
        send(cb, "paymentstatus", params("type", String.valueOf(mode)));
    }

    /** settlement: an offline settlement, else a deposit; slip: the bank-in slip image in Base64, or "". */
    public void submitDeposit(boolean settlement, String bankCode, String amount, String slip, String trustAccount, Callback cb) {
        // The flag goes out as type "1" or "0", and an empty slip is still sent as an empty slip
        // field.
        send(cb, "deposit", params("type", settlement ? "1" : "0", "bank", bankCode, "amt", amount, "slip", slip,
                "trust", trustAccount));
    }

    public void requestSettings(Callback cb) {
        send(cb, "settings", params());
    }

    public void enqueue(final Request request) {
        // Captured now so that a later send cannot change who receives this reply.
        final Callback cb = callback;
        // A handler on the main looper makes the callbacks run on the UI thread, whichever thread
        // called enqueue.
        final Handler handler = new Handler(Looper.getMainLooper());
        PreferenceStore store = PreferenceStore.getInstance(context);
        final String base = context.getString(R.string.api_url);
        // Works on a copy, so adding sid and uid never changes the caller's Request.
        final Map<String, String> params = new LinkedHashMap<>(request.params);
        // Added only when the caller did not set the key and the store holds a value.
        if (!params.containsKey("sid") && store.getSessionId() != null) {
            params.put("sid", store.getSessionId());
        }
        if (!params.containsKey("uid") && store.getUserId() != null) {
            params.put("uid", store.getUserId());
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Runnable reply;
                try {
                    // A one-element array lets post hand the status code back alongside the body
                    // it returns.
                    final int[] code = new int[1];
                    final String body = post(base + request.path, params, code);
                    reply = new Runnable() {
                        @Override
                        public void run() {
                            if (cb == null) {
                                return;
                            }
                            // Only 200 counts as success, so other 2xx codes such as 201 go to
                            // onFailure.
                            if (code[0] == HttpURLConnection.HTTP_OK) {
                                cb.onSuccess(body);
                            } else {
                                cb.onFailure(body);
                            }
                        }
                    };
                } catch (final IOException e) {
                    // Only IOException becomes onError. Connection failures, timeouts and stream
                    // errors all arrive here.
                    reply = new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) {
                                cb.onError(e);
                            }
                        }
                    };
                }
                // Posted even when cb is null, because the null check runs on the main thread.
                handler.post(reply);
            }
        });
    }

    static String post(String url, Map<String, String> params, int[] code) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Separators go only between pairs, so the trading-limit request encodes as
            // "tradinglimit&clnt=...&bid=...&uid=...".
            if (form.length() > 0) {
                form.append('&');
            }
            // Null values are sent as empty strings, and URLEncoder turns spaces into '+'.
            String value = URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8");
            // the empty key carries the command name on its own
            form.append(e.getKey().isEmpty() ? value : URLEncoder.encode(e.getKey(), "UTF-8") + "=" + value);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode completes the exchange and blocks until the status line arrives.
            code[0] = conn.getResponseCode();
            // Codes of 400 and above are read from the error stream, which is null when the server
            // sent no body.
            InputStream in = code[0] < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? "" : read(in);
            // An empty body on a non-200 reply is replaced by the status message so onFailure gets
            // some text; an empty 200 body stays empty.
            return body.isEmpty() && code[0] != HttpURLConnection.HTTP_OK ? conn.getResponseMessage() : body;
        } finally {
            // Disconnects on every path, including when an exception is thrown.
            conn.disconnect();
        }
    }

    static String read(InputStream in) throws IOException {
        // Decodes the bytes as UTF-8 whatever charset the server declares.
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readBytes(InputStream in) throws IOException {
        // try-with-resources closes the caller's stream even when reading fails.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read blocks until it has at least one byte or returns -1 at the end, so with a
            // non-empty buffer "> 0" stops exactly at end of stream.
            for (int n; (n = stream.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
