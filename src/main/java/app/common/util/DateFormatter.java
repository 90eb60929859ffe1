/*
 * Stateless static helpers for the payment SDK screens. They cover a connectivity check, the
 * result Intent those screens finish with, SHA-256 hashing, URL normalising for comparison,
 * conversion of query parameters to JSON and a Volley queue factory.
 */
package app.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Helpers of the payment SDK. */
public final class DateFormatter {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The result Intent the SDK activities finish with. */
    public static Intent buildResultIntent(int status, String message, String raw) {
        Intent intent = new Intent();
        // Status is stored as an int extra, so readers must use getIntExtra with the same
        // "TxnStatus" key.
        intent.putExtra("TxnStatus", status);
        intent.putExtra("TxnMessage", message);
        intent.putExtra("RawResponse", raw);
        return intent;
    }

    /** SHA-256 of the text, lower-case hex. */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // The text is encoded as UTF-8 before hashing, so the 64-character result matches any
            // UTF-8 SHA-256 of the same text.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps leading zeros, so every byte takes exactly two characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    /** The URL without its scheme and "www.", for comparing addresses. */
    public static String normalize(String url) {
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("^www\\.", "");
    }

    /** The URL's query parameters as a JSON object text. */
    public static String extraParams(Uri uri) {
        // If a put throws, the loop stops and the parameters added so far are returned.
        JSONObject json = new JSONObject();
        try {
            // For a repeated parameter only its first value is kept, because getQueryParameter
            // returns the first.
            for (String name : uri.getQueryParameterNames()) {
                json.put(name, uri.getQueryParameter(name));
            }
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    public static RequestQueue newRequestQueue(Context context, HurlStack stack) {
        // Without a stack, Volley picks its default network stack.
        return stack == null ? Volley.newRequestQueue(context) : Volley.newRequestQueue(context, stack);
    }
}
