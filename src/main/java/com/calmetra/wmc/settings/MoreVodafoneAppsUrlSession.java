package com.calmetra.wmc.settings;

import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored state for the offers url request: the mcc it was fetched for, the ETag used for
 * conditional requests, and the url that was returned.
 */
public class MoreVodafoneAppsUrlSession {
    // Mcc
    private String mcc;
    // eTag that keeps track of a change to the http request result
    private String eTag;
    // Url that contains the offers for a specific mcc
    private String url;

    /**
     * Constructor of class MoreVodafoneAppsUrlSession
     *
     * @param mcc Mobile country code
     * @param eTag eTag that keeps track of a change to the http request result
     * @param url Url that contains the offers for a specific mcc
     */
    public MoreVodafoneAppsUrlSession(String mcc, String eTag, String url) {
        this.mcc = mcc;
        this.eTag = eTag;
        this.url = url;
    }

    public String getMcc() {
        return mcc;
    }

    public String getETag() {
        return eTag;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Convert Json to MoreVodafoneAppsUrlSession
     */
    public static MoreVodafoneAppsUrlSession convertToSession(String fromJson) {
        MoreVodafoneAppsUrlSession session = null;

        // Returns null for null input or for JSON that lacks any of the three keys.
        if (fromJson != null) {
            try {
                JSONObject obj = new JSONObject(fromJson);
                String mcc = obj.getString("mcc");
                String ETag = obj.getString("eTag");
                String url = obj.getString("url");
                session = new MoreVodafoneAppsUrlSession(mcc, ETag, url);
            } catch (JSONException e) {
                Logger.debug("MoreVodafoneAppsUrlSessionData" , "convertToSession JSON Exception: " + e);
            }
        }
        return session;
    }

    /**
     * Convert MoreVodafoneAppsUrlSession to Json
     */
    public static String convertFromSession(MoreVodafoneAppsUrlSession session) {
        // Keys must match the ones convertToSession reads. JSONObject.put drops a null value, so
        // such a session does not read back.
        JSONObject obj = new JSONObject();
        try {
            obj.put("mcc", session.getMcc());
            obj.put("eTag", session.getETag());
            obj.put("url", session.getUrl());
        } catch (JSONException e) {
            Logger.debug("MoreVodafoneAppsUrlSessionData" , "convertFromSession JSON Exception: " + e);
        }
        return obj.toString();
    }

    /**
     * Check if the current session is valid
     */
    public boolean isValid(String mcc) {
        // Valid only if url and ETag are non-empty and the mcc matches. mcc must not be null.
        return !TextUtils.isEmpty(getUrl()) &&
                !TextUtils.isEmpty(getETag()) &&
                mcc.equals(getMcc());
    }
}
