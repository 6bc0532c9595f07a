/*
 * Caches per-number, per-country results of number formatting and landline checks in memory. An
 * outer map keyed by number holds an inner map keyed by country code, with a null country stored
 * under COUNTRY_NULL. Each leaf entry carries a formatted number and a landline flag, which are
 * set independently. Every public method is synchronized on the instance, so the nested maps are
 * only touched under that lock.
 */
package com.ixvoza.callplus.utils.phone;

import java.util.HashMap;

public class PhoneNumberCache {

    private HashMap<String, HashMap<String, PhoneNumberCacheEntry>> mNormalizedNumberMap = new HashMap<String, HashMap<String, PhoneNumberCacheEntry>>();

    private static final String COUNTRY_NULL = "cp_country_null";
    public static final String INVALID_NUMBER = "cp_invalid_num";

    /**
     * Creates and stores an empty inner map when the number is absent, so even a lookup of an
     * unknown number adds an outer key, which stays until clear is called.
     */
    private synchronized HashMap<String, PhoneNumberCacheEntry> getNumberMap(String number) {
        HashMap<String, PhoneNumberCacheEntry> numberMap = mNormalizedNumberMap.get(number);
        if (numberMap == null) {
            numberMap = new HashMap<String, PhoneNumberCacheEntry>();
            mNormalizedNumberMap.put(number, numberMap);
        }
        return numberMap;
    }

    /**
     * Returns null both for a null number and for a pair never stored. A pair stored with a null
     * formatted number reads back as INVALID_NUMBER.
     */
    public synchronized String getFormattedNumber(String number, String countryCode) {
        String formattedNumber = null;
        if (number != null) {
            HashMap<String, PhoneNumberCacheEntry> numberMap = getNumberMap(number);
            PhoneNumberCacheEntry entry = numberMap.get(countryCode != null ? countryCode : COUNTRY_NULL);
            if (entry != null) {
                formattedNumber = entry.mFormattedNumber;
            }
        }

        return formattedNumber;
    }

    public synchronized void putFormattedNumber(String number, String countryCode, String formattedNumber) {
        if (number != null) {
            if (countryCode == null) {
                countryCode = COUNTRY_NULL;
            }
            HashMap<String, PhoneNumberCacheEntry> numberMap = getNumberMap(number);
            PhoneNumberCacheEntry entry = numberMap.get(countryCode);
            if (entry == null) {
                entry = new PhoneNumberCacheEntry();
                numberMap.put(countryCode, entry);
            }
            // A null result is stored as INVALID_NUMBER, so callers can tell a known unformattable
            // number from a cache miss.
            entry.mFormattedNumber = formattedNumber != null ? formattedNumber : INVALID_NUMBER;
        }
    }

    /**
     * A null result means unknown: either the pair has no entry, or it has an entry created by
     * putFormattedNumber whose flag was never set.
     */
    public synchronized Boolean isLandlineOrEmpty(String number, String countryCode) {
        Boolean isLandlineOrEmpty = null;
        if (number != null) {
            HashMap<String, PhoneNumberCacheEntry> numberMap = getNumberMap(number);
            PhoneNumberCacheEntry entry = numberMap.get(countryCode != null ? countryCode : COUNTRY_NULL);
            if (entry != null) {
                isLandlineOrEmpty = entry.mLandline;
            }
        }

        return isLandlineOrEmpty;
    }

    public synchronized void setLandlineOrEmpty(String number, String countryCode, Boolean isLandlineOrEmpty) {
        if (number != null) {
            if (countryCode == null) {
                countryCode = COUNTRY_NULL;
            }
            HashMap<String, PhoneNumberCacheEntry> numberMap = getNumberMap(number);
            PhoneNumberCacheEntry entry = numberMap.get(countryCode);
            if (entry == null) {
                entry = new PhoneNumberCacheEntry();
                numberMap.put(countryCode, entry);
            }
            // Null is stored as given, which resets the flag to unknown.
            entry.mLandline = isLandlineOrEmpty;
        }
    }

    public synchronized void clear() {
        mNormalizedNumberMap.clear();
    }

    public static class PhoneNumberCacheEntry {
        public String mFormattedNumber;
        public Boolean mLandline;
    }

}
