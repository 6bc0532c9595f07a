package com.ixvoza.common_library.contacts.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * A contact's email address with its address book type. Addresses compare without case.
 */
public class Email implements IContactPoint, Parcelable {

    private final String mValue;

    private final int mType;

    public Email(@NonNull final String value) {
        this(value, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
    }

    public Email(@NonNull final String value, final int type) {
        mValue = value.trim();
        mType = type;
    }

    @Override @NonNull public String getValue() {
        return mValue;
    }

    @NonNull public String getEmail() {
        return mValue;
    }

    @Override @NonNull public String getNormalizedValue() {
        return mValue.toLowerCase(Locale.ROOT);
    }

    @Override @NonNull public String getInternationalValue() {
        return getNormalizedValue();
    }

    @Override public int getType() {
        return mType;
    }

    @Override @NonNull public String getTypeLabel(@NonNull final Context context) {
        return ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), mType, null).toString();
    }

    @Override @NonNull public String getTypeLabel(@NonNull final Context context, @NonNull final String customLabel) {
        return mType == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM ? customLabel : getTypeLabel(context);
    }

    @Override public boolean sameAs(final String value) {
        return value != null && mValue.equalsIgnoreCase(value.trim());
    }

    @Override public boolean equals(Object obj) {
        return this == obj || (obj instanceof Email && sameAs(((Email) obj).mValue));
    }

    @Override public int hashCode() {
        return getNormalizedValue().hashCode();
    }

    @Override public String toString() {
        return mValue;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mValue);
        dest.writeInt(mType);
    }

    public static final Creator<Email> CREATOR = new Creator<Email>() {
        @Override public Email createFromParcel(Parcel in) {
            return new Email(in.readString(), in.readInt());
        }

        @Override public Email[] newArray(int size) {
            return new Email[size];
        }
    };
}
