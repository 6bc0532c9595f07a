/*
 * Shared helpers for call intent readers: turning config entries into a list of intent extra
 * names, and finding which of those names an intent carries.
 */
package com.dortatra.wcl.sdk.platform.device.intentreader.call;

import android.content.Intent;

import com.dortatra.wcl.sdk.platform.device.DeviceConfigEntry;
import com.dortatra.wcl.sdk.platform.device.ICallIntentReader;

import java.util.ArrayList;
import java.util.List;

public abstract class CallIntentReaderBase implements ICallIntentReader {

    /**
     * Collects each entry's value for tag, in order. It yields null if the list is missing or
     * empty or if any entry lacks the tag, and subclass constructors treat that null as
     * unsupported.
     */
    protected static List<String> genExtraKeyList(
            ArrayList<DeviceConfigEntry> list, String tag) {
        if (list == null) {
            return null;
        }

        List<String> ret = new ArrayList<String>(list.size());
        for (DeviceConfigEntry e : list) {
            String v = e.get(tag);
            if (v == null) {
                return null;
            }
            ret.add(v);
        }
        if (ret.isEmpty()) {
            ret = null;
        }
        return ret;
    }

    /**
     * Returns the first key, in list order, that the intent carries, or null if it carries none of
     * them.
     */
    protected static String findExtraKey(Intent i, List<String> extraKeyList) {
        for (String extraKey : extraKeyList) {
            if (i.hasExtra(extraKey)) {
                return extraKey;
            }
        }
        return null;
    }
}
