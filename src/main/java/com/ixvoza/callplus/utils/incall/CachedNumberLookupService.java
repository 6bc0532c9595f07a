package com.ixvoza.callplus.utils.incall;

import android.content.Context;

import com.ixvoza.callplus.utils.phone.ContactInfo;

/**
 * Lookup service whose addContact does nothing and whose buildCachedContactInfo returns null for
 * every input, so callers get no info.
 */
public class CachedNumberLookupService {
    public void addContact(Context context, CachedContactInfo info) {
    }

    public CachedContactInfo buildCachedContactInfo(ContactInfo contactInfo) {
        return null;
    }

}
