package app.utils;

import android.util.Base64;

import app.model.DetailRow;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Text formats and socket messages. Prices on the socket are integers in thousandths of the
 * currency unit: 1234 is "1.234".
 */
public class FormatUtils {

    public static final String[] DATE_INPUTS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd", "dd/MM/yyyy"};

    /** A date from the broker (any of DATE_INPUTS) as dd/MM/yyyy; other text is returned as is. */
    public static String formatDate(String date) {
        if (date == null) {
            return "";
        }
        for (String pattern : DATE_INPUTS) {
            SimpleDateFormat input = new SimpleDateFormat(pattern, Locale.US);
            input.setLenient(false);
            try {
                return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(input.parse(date.trim()));
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return date;
    }

    /** 1234567 -> "1,234,567" */
    public static String formatNumber(int number) {
        return String.format(Locale.US, "%,d", number);
    }

    /** A number text with thousands separators and the given decimals. */
    public static String formatDecimal(String number, int decimals) {
        try {
            return String.format(Locale.US, "%,." + decimals + "f", Double.parseDouble(number));
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /** A price in thousandths as "0.000" text. */
    public static String formatPrice(int price) {
        return String.format(Locale.US, "%.3f", price / 1000.0);
    }

    /** The change from previous to current as price text, "+" when up. */
    public static String formatChange(Integer current, Integer previous) {
        int change = current - previous;
        return (change > 0 ? "+" : "") + formatPrice(change);
    }

    /** A percentage text: "55" -> "55.00%". */
    public static String formatPercent(String percent) {
        return String.format(Locale.US, "%.2f%%", Double.parseDouble(percent));
    }

    /** A whole number text in short form: 950 -> "950", 12500 -> "12.50K", 3400000 -> "3.40M". */
    public static String formatShort(String number) {
        double value = Double.parseDouble(number);
        String[] units = {"", "K", "M", "B"};
        int unit = 0;
        while (Math.abs(value) >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        return unit == 0 ? number : String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    /** Subscribes (mode 1 streaming, 2 snapshot, 0 unsubscribe) to a group's stocks; id "66" is the group id. */
    public static String subscribeGroup(String groupId, String stocksCsv, int mode) throws JSONException {
        return subscribe(Integer.parseInt(groupId), Arrays.asList(stocksCsv.split(",")), mode);
    }

    /** Subscribes to stocks by code under the request id. */
    public static String subscribeStocks(int requestId, ArrayList<String> codes, int mode) {
        try {
            return subscribe(requestId, codes, mode);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String subscribe(int requestId, Collection<String> codes, int mode) throws JSONException {
        JSONArray list = new JSONArray();
        for (String code : codes) {
            if (code.trim().length() > 0) {
                list.put(code.trim());
            }
        }
        JSONObject data = new JSONObject().put("66", requestId).put("67", mode).put("1", list);
        return new JSONObject().put("data", data).put("mt", "RS").toString();
    }

    /** A one-stock quote request: type is the request id, index the stock index, a..c the fields 68..70. */
    public static String buildRequest(String type, int mode, String index, String a, String b, String c) {
        try {
            JSONObject data = new JSONObject().put("66", Integer.parseInt(type)).put("67", mode)
                    .put("1", Integer.parseInt(index)).put("68", a).put("69", b).put("70", c);
            return new JSONObject().put("data", data).put("mt", "RQ").toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** AES/ECB/PKCS5Padding with the key's UTF-8 bytes (zero padded or cut to 16), as Base64. */
    public static String encrypt(String text, String key) {
        try {
            byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A socket message as a row tree: a top-level array gives "JSONARRAY" (rows with "mt" and "data"); null if not JSON. */
    public static DetailRow parse(String json, Object unused) {
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONArray) {
                ArrayList<DetailRow> rows = new ArrayList<>();
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    Object item = convert(array.get(i));
                    if (item instanceof DetailRow) {
                        rows.add((DetailRow) item);
                    }
                }
                DetailRow row = new DetailRow();
                row.values.put("JSONARRAY", rows);
                return row;
            }
            return value instanceof JSONObject ? (DetailRow) convert(value) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            DetailRow row = new DetailRow();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object item = convert(object.get(key));
                if (item != null) {
                    row.values.put(key, item);
                }
            }
            return row;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public static String percentChange(int price, int reference) {
        double percent = (price - reference) * 100.0 / reference;
        return (percent > 0 ? "+" : "") + String.format(Locale.US, "%.2f%%", percent);
    }

    public static void trimToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
