/*
 * Wraps one string as a card identity that can be parcelled and compared by value.
 */
package com.ixvoza.callplus.component.cards;

import android.os.Parcel;
import android.os.Parcelable;

public class Card$InternalId implements Parcelable {
    public String value;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The whole parcelled form is this one string, which the Parcel constructor reads back.
        out.writeString(value);
    }

    public static final Parcelable.Creator CREATOR = new InternalIdCreator();

    private Card$InternalId(Parcel in) {
        value = in.readString();
    }

    public Card$InternalId(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // Ids are equal when both values match or both are null; hashCode gives 0 for null, so
        // equal ids always hash alike.
        if (o instanceof Card$InternalId) {
            if (value == null) {
                return ((Card$InternalId)o).value == null;
            } else {
                return value.equals(((Card$InternalId)o).value);
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return new StringBuilder("InternalId: [").append(value).append(']').toString();

    }
}
