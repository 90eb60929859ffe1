package app.util;

import com.google.gson.Gson;

/** Gson wrapper for the broker's JSON replies. */
public class JsonHelper {
    static JsonHelper instance;
    final Gson gson = new Gson();

    public static synchronized JsonHelper getInstance() {
        if (instance == null) {
            instance = new JsonHelper();
        }
        return instance;
    }

    public Object fromJson(String json, Class type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
