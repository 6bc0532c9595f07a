package com.calmetra.wmc.clientsettings;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds operator dependent values keyed by sets of text values (such as mcc and mnc), with a
 * default value used when no entry matches
 */
public class OperatorConfig {

    private String defaultValue;
    /**
     * Keys are whole maps compared by Map equality. A lookup hits only when the keys and their
     * values all match, so {mcc} and {mcc, mnc} are separate entries.
     */
    private Map<Map<String, String>, String> valuesByKey;

    public OperatorConfig() {
        valuesByKey = new HashMap<>();
    }

    void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    void putValue(Map<String, String> key, String value) {
        valuesByKey.put(key, value);
    }

    /**
     * Gets the value of the corresponding setting for the text provided in the key parameter
     *
     * @param key The set of text values that are used to get the corresponding entry
     */
    public String getValue(Map<String, String> key) {
        // A null or empty key goes straight to the default value.
        if (key == null || key.isEmpty()) {
            return defaultValue;
        } else {
            String value = valuesByKey.get(key);
            if (value == null) {
                value = defaultValue;
            }
            return value;
        }
    }

    /**
     * Gets the value of the corresponding setting for the text provided in the mcc and mnc
     * parameters
     *
     * @param mcc The Mobile Country Code of the current device
     * @param mnc The Mobile Network Code of the current device
     */
    public String getValue(@NonNull String mcc, @Nullable String mnc) {
        // Lookup order is {mcc, mnc}, then {mcc} alone, then the default. With only {mcc=A}
        // stored, getValue("A", "B") returns that entry.
        Map<String, String> key = new HashMap<>();
        key.put("mcc", mcc);
        // An empty mnc is treated like a null one, so the key holds only mcc.
        if (!TextUtils.isEmpty(mnc)) {
            key.put("mnc", mnc);
        }

        String value = valuesByKey.get(key);
        if (value == null) {
            if (key.containsKey("mnc")) {
                key.remove("mnc");
            }

            value = getValue(key);
        }

        return value;
    }
}
