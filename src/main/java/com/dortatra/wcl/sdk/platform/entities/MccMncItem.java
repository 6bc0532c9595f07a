package com.dortatra.wcl.sdk.platform.entities;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * One entry of the MCC/MNC settings file: a named rule whose MCC and MNC regular expressions
 * select the operators it applies to, and the settings (properties) it carries for them.
 */
public class MccMncItem {
    private String mName;
    private Pattern mMccRegex;
    private Pattern mMncRegex;
    private final HashMap<String, String> mProperties = new HashMap<String, String>();

    public void setName(String name) {
        mName = name;
    }

    public void setMccRegex(String mccRegex) {
        mMccRegex = mccRegex == null ? null : Pattern.compile(mccRegex);
    }

    public void setMncRegEx(String mncRegex) {
        mMncRegex = mncRegex == null ? null : Pattern.compile(mncRegex);
    }

    public void addProperty(String key, String value) {
        mProperties.put(key, value);
    }

    /**
     * @return the value of the setting, or null when this rule doesn't set it
     */
    public String getProperty(String key) {
        return mProperties.get(key);
    }

    /**
     * A rule without an MCC or MNC expression matches any value there.
     */
    public boolean match(String mcc, String mnc) {
        return (mMccRegex == null || (mcc != null && mMccRegex.matcher(mcc).matches()))
                && (mMncRegex == null || (mnc != null && mMncRegex.matcher(mnc).matches()));
    }
}
