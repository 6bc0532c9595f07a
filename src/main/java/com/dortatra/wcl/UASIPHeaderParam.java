/*
 * Holds a header parameter as a name, a value and a wrap flag, all changeable through setters.
 * Equality and hashing use only the name and the value, and a null name or value counts the same
 * as an empty one.
 */
package com.dortatra.wcl;

import android.text.TextUtils;

public class UASIPHeaderParam {

    private String  mName;
    private String  mValue;
    /**
     * Stored and returned but not used by equals or hashCode, so two parameters that differ only
     * in this flag are equal.
     */
    private boolean mWrap;

    public UASIPHeaderParam() {
        this(null, null, false);
    }

    public UASIPHeaderParam(String name) {
        this(name, null, false);
    }

    public UASIPHeaderParam(String name, String value, boolean wrap) {
        mName = name;
        mValue = value;
        mWrap = wrap;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public boolean isWrap() {
        return mWrap;
    }

    public void setWrap(boolean wrap) {
        mWrap = wrap;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        if (obj == this) {
            result = true;
        } else if ( obj == null || !(obj instanceof UASIPHeaderParam) ) {
            result = false;
        } else {
            UASIPHeaderParam newObj = (UASIPHeaderParam)obj;
            // Mapping null to an empty string lets a null name or value match an empty one.
            String name1 = mName == null ? "" : mName;
            String value1 = mValue == null ? "" : mValue;
            String name2 = newObj.mName == null ? "" : newObj.mName;
            String value2 = newObj.mValue == null ? "" : newObj.mValue;
            result = name1.equals(name2) && value1.equals(value2);
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;

        // Skipping null and empty strings keeps this consistent with equals; with both fields null
        // or empty the hash stays 1.
        if (!TextUtils.isEmpty(mName)) hash = hash * 31 + mName.hashCode();
        if (!TextUtils.isEmpty(mValue)) hash = hash * 31 + mValue.hashCode();

        return hash;
    }

}
