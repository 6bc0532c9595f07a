package com.ixvoza.common_library.contacts.entities;

import android.support.annotation.Nullable;

/**
 * Identifies an address book contact by its id and lookup key.
 */
public class ContactReference {

    private final long mId;

    private final String mLookupKey;

    public ContactReference(final long id, @Nullable final String lookupKey) {
        mId = id;
        mLookupKey = lookupKey;
    }

    public long getContactId() {
        return mId;
    }

    @Nullable public String getLookupKey() {
        return mLookupKey;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContactReference)) {
            return false;
        }
        final ContactReference other = (ContactReference) obj;
        return mId == other.mId
                && (mLookupKey == null ? other.mLookupKey == null : mLookupKey.equals(other.mLookupKey));
    }

    @Override public int hashCode() {
        return 31 * (int) (mId ^ (mId >>> 32)) + (mLookupKey == null ? 0 : mLookupKey.hashCode());
    }

    @Override public String toString() {
        return "id: " + mId + ", lookupKey: " + mLookupKey;
    }
}
