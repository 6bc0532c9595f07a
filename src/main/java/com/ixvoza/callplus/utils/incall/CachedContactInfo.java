/*
 * Contact-info type that offers a CNAP source-type name and setters for the source and lookup key;
 * both setter bodies are empty.
 */
package com.ixvoza.callplus.utils.incall;

public class CachedContactInfo {

    public static final String SOURCE_TYPE_CNAP = "SOURCE_TYPE_CNAP";

    public void setSource(String sourceType, String name, int i) {

    }
    public void setLookupKey(String lookup) {

    }
}
