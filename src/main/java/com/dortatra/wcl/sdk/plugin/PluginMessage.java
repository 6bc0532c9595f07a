/*
 * Holds one plugin message's fields in memory and stores them as a single JSON object in a file.
 * writeTo turns each field into a key named after a Field constant, and turns the extras Bundle
 * into a nested object. readFrom parses such a file back into the same fields. Keys missing from
 * the file come back as null, 0 or false. The getters, setters and constructor only copy values in
 * and out, so callers may fill the object either way before writing.
 */
package com.dortatra.wcl.sdk.plugin;

import android.os.Bundle;

import com.dortatra.wcl.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginMessage {
    /**
     * The name() of each constant is the JSON key, so renaming or removing a constant changes the
     * file format, and files written before the change then read back that field as its default.
     */
    private enum Field {
        ID,
        SENDER,
        TITLE,
        PREVIEW,
        ICON_ID,
        URI,
        MIME_TYPE,
        PLUGIN_FETCH_URL,
        USER_NOTIFIED,
        EXTRA_INFOS
    }
    public PluginMessage() {
    }
    /**
     * The last two parameters come as userNotified then extraInfos, so callers must pass the
     * boolean before the Bundle.
     */
    PluginMessage(String id, String sender, String tittle, String preview, int icon, String uri, String mimeType, String pluginFetchUrl, boolean userNotified, Bundle extraInfos) {
        this.mId = id;
        this.mSender = sender;
        this.mTitle = tittle;
        this.mPreview = preview;
        this.mIconId = icon;
        this.mUri = uri;
        this.mMimeType = mimeType;
        this.mPluginFetchUrl = pluginFetchUrl;
        this.mExtraInfos = extraInfos;
        this.mUserNotified = userNotified;
    }

    public String getId() {
        return mId;
    }
    public String getSender() {
        return mSender;
    }
    public String getTitle() {
        return mTitle;
    }
    public String getPreview() {
        return mPreview;
    }
    public int getIconId() {
        return mIconId;
    }
    public String getUri() {
        return mUri;
    }
    public String getMimeType() {
        return mMimeType;
    }
    public String getPluginFetchUrl() {
        return mPluginFetchUrl;
    }
    public boolean getUserNotified() { return mUserNotified; }
    public Bundle getExtraInfos() {
        return mExtraInfos;
    }

    public void setId(String id) {
        this.mId = id;
    }
    public void setSender(String sender) {
        this.mSender = sender;
    }
    public void setTitle(String tittle) {
        this.mTitle = tittle;
    }
    public void setPreview(String preview) {
        this.mPreview = preview;
    }
    public void setIconId(int icon) {
        this.mIconId = icon;
    }
    public void setUri(String uri) {
        this.mUri = uri;
    }
    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }
    public void setPluginFetchUrl(String pluginFetchUrl) {
        this.mPluginFetchUrl = pluginFetchUrl;
    }
    public void setUserNotified(boolean userNotified) { this.mUserNotified = userNotified; };
    public void setExtraInfos(Bundle extraInfos) {
        this.mExtraInfos = extraInfos;
    }

    /**
     * Org.json's put removes a key when given null, so null strings and a null extras Bundle are
     * simply absent from the file. readFrom's null defaults then restore them. Any JSONException,
     * such as from a NaN or infinite double, is rethrown as IOException, so callers handle a
     * single exception type.
     */
    public void writeTo(File file) throws IOException {
        JSONObject jsonExtraInfos = null;
        try {
            if(mExtraInfos != null) {
                jsonExtraInfos = new JSONObject();
                // Extras are copied one key at a time through Bundle.get, so each value goes into
                // the JSON as the object the Bundle holds.
                for(String key : mExtraInfos.keySet()) {
                    jsonExtraInfos.put(key, mExtraInfos.get(key));
                }
            }
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(Field.ID.name(), mId);
            jsonObject.put(Field.SENDER.name(), mSender);
            jsonObject.put(Field.TITLE.name(), mTitle);
            jsonObject.put(Field.PREVIEW.name(), mPreview);
            jsonObject.put(Field.ICON_ID.name(), mIconId);
            jsonObject.put(Field.URI.name(), mUri);
            jsonObject.put(Field.MIME_TYPE.name(), mMimeType);
            jsonObject.put(Field.PLUGIN_FETCH_URL.name(), mPluginFetchUrl);
            jsonObject.put(Field.USER_NOTIFIED.name(), mUserNotified);
            jsonObject.put(Field.EXTRA_INFOS.name(), jsonExtraInfos);
            FileUtils.writeString(file, jsonObject.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
    public void readFrom(File file) throws IOException {
        try {
            // The whole file is read into a string and parsed at once; text that is not a JSON
            // object fails here and is reported as IOException.
            JSONObject jsonObject = new JSONObject(FileUtils.readString(file));
            // optJSONObject yields null both when the key is absent and when its value is not an
            // object.
            JSONObject jsonExtraInfos = jsonObject.optJSONObject(Field.EXTRA_INFOS.name());

            mId = jsonObject.optString(Field.ID.name(), null);
            mSender = jsonObject.optString(Field.SENDER.name(), null);
            mTitle = jsonObject.optString(Field.TITLE.name(), null);
            mPreview = jsonObject.optString(Field.PREVIEW.name(), null);
            // A missing or non-numeric ICON_ID gives 0; USER_NOTIFIED likewise falls back to
            // false.
            mIconId = jsonObject.optInt(Field.ICON_ID.name(), 0);
            mUri = jsonObject.optString(Field.URI.name(), null);
            mMimeType = jsonObject.optString(Field.MIME_TYPE.name(), null);
            mPluginFetchUrl = jsonObject.optString(Field.PLUGIN_FETCH_URL.name(), null);
            mUserNotified = jsonObject.optBoolean(Field.USER_NOTIFIED.name(), false);
            // With no extras object in the file, mExtraInfos is not assigned and keeps whatever
            // Bundle it held before this call.
            if(jsonExtraInfos != null) {
                mExtraInfos = new Bundle();
                Iterator<String> iterator = jsonExtraInfos.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonExtraInfos.get(key);

                    // Only strings, booleans and the four numeric wrapper types are copied; any
                    // other value, such as a nested object, an array or JSON null, is skipped
                    // without error.
                    if(value instanceof String) {
                        mExtraInfos.putString(key, (String)value);
                    } else if (value instanceof Boolean) {
                        mExtraInfos.putBoolean(key, (Boolean)value);
                    } else if (value instanceof Integer) {
                        mExtraInfos.putInt(key, (Integer)value);
                    } else if (value instanceof Long) {
                        mExtraInfos.putLong(key, (Long)value);
                    } else if (value instanceof Double) {
                        mExtraInfos.putDouble(key, (Double)value);
                    } else if (value instanceof Float) {
                        mExtraInfos.putFloat(key, (Float)value);
                    }
                }
            }
        } catch (JSONException e) {
            // The trace is printed before wrapping, so a parse failure is logged even if the
            // caller swallows the IOException.
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        // The extras are rendered by the Bundle's own toString, and a null field appears as the
        // text null.
        return "id=" + mId + ", sender=" + mSender + ", title=" + mTitle + ", preview=" + mPreview + ", iconId=" + mIconId + ", uri=" + mUri + ", mimetype=" + mMimeType + ", pluginFetchUrl=" + mPluginFetchUrl + ", userNotified=" + mUserNotified + ", extraInfos=" + mExtraInfos;
    }
    private String mId;
    private String mSender;
    private String mTitle;
    private String mPreview;
    private int mIconId;
    private String mUri;
    private String mMimeType;
    private String mPluginFetchUrl;
    /**
     * Null means no extras, which is written as a missing EXTRA_INFOS key.
     */
    private Bundle mExtraInfos;
    private boolean mUserNotified;
}
