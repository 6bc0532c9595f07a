/*
 * Identifies a history entry by an immutable pair of ints, entry type and entry ID, which decides
 * equality and hashing and is written to and read from an Android Parcel in the same order.
 */
package com.dortatra.wcl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing a Wrapper for a set of primitive types used to Identify HistoryID.
 *
 */
public class HistoryID implements Parcelable
{
    /**
     * Copy constructor.
     */
    public HistoryID(
        HistoryID id
    )
    {
        // Copies both ints; passing null throws NullPointerException.
        this.entryType = id.entryType;
        this.entryId = id.entryId;
    }

    public HistoryID(
        int entryType,
        int entryId
    )
    {
        this.entryType = entryType;
        this.entryId = entryId;
    }

    private HistoryID(
        Parcel in
    )
    {
        // Reads must follow the order writeToParcel uses, type then ID, or the two values swap.
        this.entryType = in.readInt();
        this.entryId = in.readInt();
    }

    public int getEntryType(
    )
    {
        return this.entryType;
    }

    public int getEntryId(
    )
    {
        return this.entryId;
    }

    @Override
    public boolean equals(
        Object object
    )
    {
        if (this == object)
        {
            return true;
        }
        if (object == null)
        {
            return false;
        }
        if (object instanceof HistoryID)
        {
            HistoryID id = (HistoryID) object;
            return this.entryType == id.entryType
                    && this.entryId == id.entryId;
        }
        return false;
    }

    /**
     * This overload is chosen at compile time when the argument's static type is HistoryID; it
     * gives the same result as equals(Object).
     */
    public boolean equals(
        HistoryID id
    )
    {
        if (this == id)
        {
            return true;
        }
        if (id == null)
        {
            return false;
        }
        return this.entryType == id.entryType
                && this.entryId == id.entryId;
    }

    @Override
    public int hashCode(
    )
    {
        // Combines both fields so equal IDs hash alike; for type 1 and ID 5: 17*31+1 = 528, then
        // 528*31+5 = 16373.
        int result = 17;
        result = 31 * result + this.entryType;
        result = 31 * result + this.entryId;
        return result;
    }

    @Override
    public int describeContents(
    )
    {
        return 0;
    }

    @Override
    public void writeToParcel(
        Parcel out,
        int flag
    )
    {
        out.writeInt(this.entryType);
        out.writeInt(this.entryId);
    }

    public static final Creator<HistoryID> CREATOR = new Creator<HistoryID>() {
        @Override
        public HistoryID createFromParcel(
            Parcel in
        )
        {
            return new HistoryID(in);
        }

        @Override
        public HistoryID[] newArray(
            int size
        )
        {
            // Returns an array of nulls of the requested size, as the Parcelable creator contract
            // expects.
            return new HistoryID[size];
        }
    };

    private final int entryType;
    private final int entryId;
}
