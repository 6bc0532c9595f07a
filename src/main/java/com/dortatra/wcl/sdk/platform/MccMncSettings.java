/*
 * Lazily created process-wide singleton that answers MCC/MNC lookups by passing them to an
 * XmlMccMncSettingsParser built once from the first Context supplied.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.Context;

import com.dortatra.wcl.sdk.platform.entities.MccMncItem;

public class MccMncSettings  {
    
    public static final String PROPERTY_DEFAULT_SMS_DELIVERY_REPORT = "default_sms_delivery_report";
    public static final String PROPERTY_DEFAULT_MMS_DELIVERY_REPORT = "default_mms_delivery_report";

    private static MccMncSettings instance = null;
    private XmlMccMncSettingsParser whiteListParser;
    public MccMncItem getSettings(String mcc, String mnc) {
        return whiteListParser.getMatch(mcc, mnc);
    }
    private MccMncSettings(Context context) {
        whiteListParser  = new XmlMccMncSettingsParser(context);
    }
    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore
     * their context argument and return the existing object.
     */
    public static synchronized MccMncSettings getInstance(Context context){
        if(instance == null)
            instance = new MccMncSettings(context);
        return instance;
    }

}
