/*
 * Holds one named white/blacklist entry with its string key/value parameter pairs, the element
 * type of the lists returned by the client settings API.
 */
package com.ixvoza.common_library.clientsettings.entities;

import android.support.annotation.NonNull;
import android.util.Pair;

import java.util.List;

/**
 * Representation of a configuration value
 */
public class Value {

    /**
     * The white/blacklist entry itself
     */
    private String mName;
    /**
     * The white/blacklist entry parameters
     */
    private List<Pair<String, String>> mParameters;

    public Value(@NonNull String name, @NonNull List<Pair<String, String>> parameters) {
        mName = name;
        // The list is stored by reference, so later changes made by the caller show through
        // getParameters.
        mParameters = parameters;
    }

    public String getName() {
        return mName;
    }

    public List<Pair<String, String>> getParameters() {
        return mParameters;
    }
}
