package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;

/**
 * There are no Java fields. Count, valid period, minimum entries and the spam setting live in the
 * native object behind the native accessors.
 */
public class HistoryMostUsedContactsFilter extends Native
{
    public HistoryMostUsedContactsFilter()
    {
    }

    /**
     * The count of the most often contacted peers to return.
     */
    public native long getCount();

    public native void setTypes(int types);

    /**
     * The count of the most often contacted peers to return.
     */
    public native void setCount(long pCount);

    /**
     * Valid period for the contacts
     */
    public native long getValidPeriod();

    /**
     * Valid period for the contacts
     */
    public native void setValidPeriod(long pValidPeriod);

    /**
     * Minimum count of entries for a contact
     */
    public native long getMinimumEntriesCount();

    /**
     * Minimum count of entries for a contact
     */
    public native void setMinimumEntriesCount(long pMinimumEntriesCount);

    /**
     * Whether spam entries are allowed.
     */
    public native boolean isSpamAllowed();

    /**
     * Whether spam entries are allowed.
     */
    public native void setSpamAllowed(boolean pIsSpamAllowed);

    @Override
    protected native long jniCtor();

    @Override
    protected native void jniDtor(long nativePtr);
}
