package com.ixvoza.common_library.contacts.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;

/**
 * A contact's phone number with its address book type. Two numbers are equal when their
 * international forms are.
 */
public class PhoneNumber implements IContactPoint, Parcelable {

    private final String mValue;

    private final int mType;

    private final String mNormalized;

    private String mInternational;

    /**
     * @throws IllegalArgumentException for an empty number.
     */
    public PhoneNumber(@NonNull final String value) {
        this(value, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
    }

    /**
     * @throws IllegalArgumentException for an empty number.
     */
    public PhoneNumber(@NonNull final String value, final int type) {
        if (value == null || TextUtils.isEmpty(value.trim())) {
            throw new IllegalArgumentException("empty number");
        }
        mValue = value.trim();
        mType = type;
        mNormalized = PhoneNumberUtils.normalizeNumber(mValue);
    }

    @Override @NonNull public String getValue() {
        return mValue;
    }

    @Override @NonNull public String getNormalizedValue() {
        return mNormalized;
    }

    @Override @NonNull public String getInternationalValue() {
        if (mInternational == null) {
            final PhoneNumberUtils utils = COMLibApp.isCOMLibLoaded() ? COMLibApp.phoneUtils() : null;
            final String international = utils != null ? utils.toInternationalFormat(mNormalized) : null;
            mInternational = TextUtils.isEmpty(international) ? mNormalized : international;
        }
        return mInternational;
    }

    /**
     * @return The number as an engine URI, or null when it does not make one.
     */
    @Nullable public URI toUri() {
        try {
            return COMLibApp.comLibInstance().uri().builder(getNormalizedValue()).build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override public int getType() {
        return mType;
    }

    @Override @NonNull public String getTypeLabel(@NonNull final Context context) {
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), mType, null).toString();
    }

    @Override @NonNull public String getTypeLabel(@NonNull final Context context, @NonNull final String customLabel) {
        return mType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM ? customLabel : getTypeLabel(context);
    }

    @Override public boolean sameAs(final String value) {
        return value != null && PhoneNumberUtils.sameAs(getInternationalValue(), value);
    }

    @Override public boolean equals(Object obj) {
        return this == obj || (obj instanceof PhoneNumber
                && getInternationalValue().equals(((PhoneNumber) obj).getInternationalValue()));
    }

    @Override public int hashCode() {
        return getInternationalValue().hashCode();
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

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in.readString(), in.readInt());
        }

        @Override public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };
}
