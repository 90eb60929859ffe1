package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences "msebroker": login, remembered user id and PIN, connection mode,
 * per-user favourites.
 */
public class PreferenceStore {

    public static PreferenceStore instance;
    public Context context;
    public SharedPreferences preferences;

    public PreferenceStore(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("msebroker", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public String getKey() {
        return "favorites_" + getUserId();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getMode() {
        return preferences.getString("mode", "");
    }

    public void setMode(String mode) {
        preferences.edit().putString("mode", mode).apply();
    }

    public String getSessionId() {
        return preferences.getString("session_id", null);
    }

    public String getUserId() {
        return preferences.getString("user_id", null);
    }

    public void saveLogin(String userId, String sessionId) {
        preferences.edit().putString("user_id", userId).putString("session_id", sessionId).apply();
    }

    public String getRememberedUserId() {
        return preferences.getString("remember_user_id", null);
    }

    public void setRememberedUserId(String userId) {
        if (userId == null) {
            preferences.edit().remove("remember_user_id").apply();
        } else {
            preferences.edit().putString("remember_user_id", userId).apply();
        }
    }

    public boolean isRememberPin() {
        return preferences.getBoolean("remember_pin", false);
    }

    public String getPin() {
        return preferences.getString("pin", null);
    }

    public void savePin(String pin) {
        preferences.edit().putString("pin", pin).apply();
    }
}
