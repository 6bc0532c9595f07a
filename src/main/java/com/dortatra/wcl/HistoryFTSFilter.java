package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;

/**
 * There are no Java fields. Every value lives in the native object and is read and written through
 * native calls.
 */
public class HistoryFTSFilter extends Native
{
    /**
     * The type of elements to filter for (see HISTORY_ENTRY_[TYPE] flags).
     * @return The type.
     */
    public native int getTypes();
    /**
     * types is a mask of HistoryDefinitions.HISTORY_ENTRY_* bits, e.g. CHAT | FILE_TRANSFER =
     * 0x0003.
     */
    public native void setTypes(int types);

    /**
     * The offset of the first element relative to the beginning of the query.
     * @return The offset of the first element.
     */
    public native long getOffset();
    public native void setOffset(long offset);

    /**
     * The count of the entries to return.
     * @return The count of the entries.
     */
    public native long getCount();
    public native void setCount(long count);

    /**
     * Whether this is a substring based search.
     * @return Whether is a substring based search.
     */
    public native boolean isSubStrSearch();
    public native void togglesSubStrSearch(boolean subStringSearch);

    /**
     * The query text to search for.
     * @return The query.
     */
    public native String getTextSearch();
    public native void setTextSearch(String textSearch);

    /**
     * \cond INTERNAL
     */
    @Override
    protected native long jniCtor();

    @Override
    protected native void jniDtor(long nativePtr);
    /**
     * \endcond
     */
}
