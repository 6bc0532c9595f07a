/*
 * Holds what is known about the contact behind a phone number, with value equality and a small
 * builder for readable toString output. EMPTY is a shared instance that callers compare by
 * identity to mean that a lookup ran but matched nothing.
 */
package com.ixvoza.callplus.utils.phone;

import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class ContactInfo {
    /**
     * Shared by every caller, so its fields must not be changed.
     */
    public static final ContactInfo EMPTY = new ContactInfo();
    public static final String GEOCODE_AS_LABEL = "";
    public long contactId;
    public String name;
    public int sourceType = 0;
    private Uri lookupUri;
    public String label;
    public int type;
    public String number;
    public String normalizedNumber;
    public String displayName;
    public String nameSorted;
    public int starred;
    private long photoId;
    public Uri photoUri;
    public Uri thumbUri;
    public String lookupKey;
    public CharSequence formattedNumberLabel;

    /**
     * Hashes only lookupUri and name, both also compared in equals, so equal objects always hash
     * alike; with both null the result is 31 * 31 = 961.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lookupUri == null) ? 0 : lookupUri.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means a subclass instance is never equal to a plain ContactInfo.
        if (getClass() != obj.getClass())
            return false;
        ContactInfo other = (ContactInfo) obj;
        // TextUtils.equals is null-safe and compares the CharSequence label by content.
        return areEqual(lookupUri, other.lookupUri)
                && TextUtils.equals(name, other.name)
                && type == other.type
                && TextUtils.equals(label, other.label)
                && TextUtils.equals(number, other.number)
                && TextUtils.equals(formattedNumberLabel, other.formattedNumberLabel)
                && TextUtils.equals(normalizedNumber, other.normalizedNumber)
                && photoId == other.photoId
                && areEqual(thumbUri, other.thumbUri)
                && areEqual(photoUri, other.photoUri);
    }

    @Override
    public String toString() {
        return toStringHelper(this)
                .add("lookupUri", lookupUri)
                .add("name", name)
                .add("type", type)
                .add("label", label)
                .add("number", number)
                .add("formattedNumber", formattedNumberLabel)
                .add("normalizedNumber", normalizedNumber)
                .add("photoId", photoId)
                .add("photoUri", photoUri)
                .toString();
    }

    /**
     * Two nulls count as equal; a single null never does.
     */
    public static boolean areEqual(Uri a, Uri b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    public static ToStringHelper toStringHelper(Object self) {
        return new ToStringHelper(simpleName(self.getClass()));
    }

    public static ToStringHelper toStringHelper(Class<?> selfType) {
        return new ToStringHelper(simpleName(selfType));
    }

    public static ToStringHelper toStringHelper(String className) {
        return new ToStringHelper(className);
    }

    /**
     * Keeps the text after the last '$', else after the last '.', so a nested helper class gives
     * "ToStringHelper" and a top-level class its short name; with neither character, start becomes
     * 0 and the whole name is kept.
     */
    private static String simpleName(Class<?> clazz) {
        String className = clazz.getName();
        int start = className.lastIndexOf('$');
        if (start == -1) {
            start = className.lastIndexOf('.');
        }
        return className.substring(start + 1);
    }

    /**
     * Built from contactId and lookupKey on each call, not from the private lookupUri field.
     */
    public Uri getLookupUri() {
        return ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
    }

    public static final class ToStringHelper {
        private final StringBuilder builder;
        /**
         * Empty before the first entry and ", " after it, so output reads like
         * "ContactInfo{name=x, type=2}".
         */
        private String separator = "";

        private ToStringHelper(String className) {
            builder = new StringBuilder(32).append(className).append('{');
        }

        public ToStringHelper add(String name, @Nullable Object value) {
            builder.append(separator).append(name).append('=').append(value);
            separator = ", ";
            return this;
        }

        public ToStringHelper addValue(@Nullable Object value) {
            builder.append(separator).append(value);
            separator = ", ";
            return this;
        }

        /**
         * Appends the closing brace to the shared builder, so a second call would add another '}'.
         */
        @Override
        public String toString() {
            return builder.append('}').toString();
        }
    }
}
