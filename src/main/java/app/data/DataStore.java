/*
 * Holds one process-wide instance, made on the first getInstance call, whose fields screens read
 * and write directly. Only the order status reaches the preferences: getInstance reads it back
 * from JSON under "order_response", and setOrderResponse writes it there on every change. The
 * other fields live only in memory and start null. The parse methods replace their field with
 * values taken from a raw broker reply.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.JsonHelper;
import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.api.parser.data.OrderStatusModel;

import java.util.ArrayList;
import java.util.List;

/**
 * App data kept for the process: the last session-expired reply, the cached order status (kept in
 * the preferences across sessions and starts), the portfolio stock lines, the trading limit and the
 * settings from the broker.
 */
public class DataStore {

    public static DataStore instance;
    public String sessionExpiredMessage;
    public OrderResponse orderResponse;
    public Settings settings;
    public List<String> stockCodes;
    public String tradingLimit;
    public SharedPreferences preferences;

    /**
     * Synchronized so two first calls can't build two instances; the context is used only on that
     * first call, and later calls ignore it.
     */
    public static synchronized DataStore getInstance(Context context) {
        if (instance == null) {
            instance = new DataStore();
            instance.preferences = PreferenceStore.getInstance(context).preferences;
            // With nothing stored, the getString default of null is passed to fromJson as it is.
            instance.orderResponse = (OrderResponse) JsonHelper.getInstance().fromJson(instance.preferences.getString("order_response", null), OrderResponse.class);
        }
        return instance;
    }

    public void setSessionExpiredMessage(String message) {
        sessionExpiredMessage = message;
    }

    public String getSessionExpiredMessage() {
        return sessionExpiredMessage;
    }

    public OrderResponse getOrderResponse() {
        return orderResponse;
    }

    public void setOrderResponse(OrderResponse response) {
        orderResponse = response;
        // The field is set before the write, and apply writes asynchronously, so the in-memory
        // field is the value to read right after this call.
        preferences.edit().putString("order_response", JsonHelper.getInstance().toJson(response)).apply();
    }

    // one portfolio line per stock: code,name,x,price
    public void parseStockCodes(String reply) {
        List<String> codes = new ArrayList<>();
        // Accepts both \n and \r\n endings.
        for (String line : reply.split("\r?\n")) {
            // A line counts when its trimmed text splits into at least four comma fields, so
            // "A,B,C,D" is kept while "X,Y" and blank lines are dropped; split discards trailing
            // empty fields, so "A,B,," counts as 2. The whole line is stored, not just the code.
            if (line.trim().split(",").length >= 4) {
                codes.add(line.trim());
            }
        }
        // A new list is made on each call, so a list a caller got earlier doesn't change.
        stockCodes = codes;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void parseTradingLimit(String reply) {
        tradingLimit = reply.trim();
    }

    public static class OrderResponse {
        public List<OrderStatusModel> orders;

        public OrderResponse(List<OrderStatusModel> orders) {
            this.orders = orders;
        }

        public List<OrderStatusModel> getOrders() {
            return orders;
        }
    }

    public static class Settings {
        public String dataSizeLimit;
    }
}
