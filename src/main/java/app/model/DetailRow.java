package app.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One row of keyed values (socket fields, parsed XML, list rows). values, fields and data are one map.
 */
public class DetailRow implements Serializable {

    public final Map<String, Object> values = new HashMap<>();
    public final Map<String, Object> fields = values;
    public final Map<String, Object> data = values;

    public DetailRow() {
    }

    public String get(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
