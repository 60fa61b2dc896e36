/*
 * Stores one device event's values of several types in one map under string keys; each getter
 * checks the stored type and falls back to a default when it does not match.
 */
package oracle.cloud.mobile.sync.internal.devicestate;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of one device event by key. An absent boolean or int reads false or 0.
 */
public class EventData {

    /**
     * One map serves all types, so putting an int under a key that held a boolean replaces it, and
     * getBoolean then reads false.
     */
    private final Map<String, Object> values = new HashMap<>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public String getString(String key) {
        Object value = values.get(key);
        // A missing key, or a value of another type, gives null here.
        return value instanceof String ? (String) value : null;
    }
}
