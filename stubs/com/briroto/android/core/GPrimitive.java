// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON-like value: an array (type 1), an object (type 2), or a double (3), long (4), boolean
 * (5), string (6) or null (7).
 */
public class GPrimitive implements GCommon {
    public static final int ARRAY = 1, OBJECT = 2, DOUBLE = 3, LONG = 4, BOOL = 5, STRING = 6, NULL = 7;

    private int type;
    private final List<GPrimitive> items = new ArrayList<>();
    private final Map<String, GPrimitive> fields = new LinkedHashMap<>();
    private Object value;

    public GPrimitive(int type) {
        this.type = type;
    }

    GPrimitive(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static GPrimitive of(Object value) {
        if (value == null) return new GPrimitive(NULL);
        if (value instanceof GPrimitive) return (GPrimitive) value;
        if (value instanceof Boolean) return new GPrimitive(BOOL, value);
        if (value instanceof Double || value instanceof Float) return new GPrimitive(DOUBLE, ((Number) value).doubleValue());
        if (value instanceof Number) return new GPrimitive(LONG, ((Number) value).longValue());
        return new GPrimitive(STRING, String.valueOf(value));
    }

    public int type() {
        return type;
    }

    public int size() {
        return type == ARRAY ? items.size() : fields.size();
    }

    // Object members

    public boolean hasKey(String key) {
        return fields.containsKey(key);
    }

    public GPrimitive get(String key) {
        return fields.get(key);
    }

    public void put(String key, GPrimitive value) {
        fields.put(key, value == null ? new GPrimitive(NULL) : value);
    }

    public void put(String key, String value) {
        fields.put(key, of(value == null ? null : value));
    }

    public void put(String key, long value) {
        fields.put(key, new GPrimitive(LONG, value));
    }

    public void put(String key, int value) {
        put(key, (long) value);
    }

    public void put(String key, double value) {
        fields.put(key, new GPrimitive(DOUBLE, value));
    }

    public void put(String key, boolean value) {
        fields.put(key, new GPrimitive(BOOL, value));
    }

    public java.util.Enumeration<String> getKeys() {
        return java.util.Collections.enumeration(new ArrayList<>(fields.keySet()));
    }

    public void putNull(String key) {
        fields.put(key, new GPrimitive(NULL));
    }

    /** Copies the other object's fields into this one; existing keys only when overwrite. */
    public void merge(GPrimitive other, boolean overwrite) {
        if (other == null) {
            return;
        }
        for (Map.Entry<String, GPrimitive> e : other.fields.entrySet()) {
            if (overwrite || !fields.containsKey(e.getKey())) {
                fields.put(e.getKey(), e.getValue().clone());
            }
        }
    }

    public String getString(String key) {
        GPrimitive p = fields.get(key);
        return p == null ? null : p.getString();
    }

    public long getLong(String key) {
        GPrimitive p = fields.get(key);
        return p == null ? 0L : p.getLong();
    }

    public double getDouble(String key) {
        GPrimitive p = fields.get(key);
        return p == null ? 0.0 : p.getDouble();
    }

    public boolean getBool(String key) {
        GPrimitive p = fields.get(key);
        return p != null && p.getBool();
    }

    // Array members

    public GPrimitive get(int index) {
        return items.get(index);
    }

    public void put(GPrimitive value) {
        items.add(value == null ? new GPrimitive(NULL) : value);
    }

    public void put(String value) {
        items.add(of(value));
    }

    // Scalar members

    public String getString() {
        return type == STRING ? (String) value : (value == null ? null : String.valueOf(value));
    }

    public long getLong() {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Boolean) return ((Boolean) value) ? 1L : 0L;
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    public double getDouble() {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return getLong();
    }

    public boolean getBool() {
        if (value instanceof Boolean) return (Boolean) value;
        return getLong() != 0L || "true".equals(value);
    }

    public GPrimitive clone() {
        GPrimitive copy = new GPrimitive(type, value);
        for (GPrimitive item : items) copy.items.add(item.clone());
        for (Map.Entry<String, GPrimitive> e : fields.entrySet()) copy.fields.put(e.getKey(), e.getValue().clone());
        return copy;
    }

    /** Compact JSON text of the value. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        switch (type) {
            case ARRAY:
                sb.append('[');
                for (int i = 0; i < items.size(); i++) {
                    if (i > 0) sb.append(',');
                    items.get(i).write(sb);
                }
                sb.append(']');
                break;
            case OBJECT:
                sb.append('{');
                boolean first = true;
                for (Map.Entry<String, GPrimitive> e : fields.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(sb, e.getKey());
                    sb.append(':');
                    e.getValue().write(sb);
                }
                sb.append('}');
                break;
            case STRING:
                quote(sb, (String) value);
                break;
            case NULL:
                sb.append("null");
                break;
            default:
                sb.append(value);
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
