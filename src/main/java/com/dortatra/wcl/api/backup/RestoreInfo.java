/*
 * Carries what a restore found in a backup and passes it across Android processes as a Parcel:
 * whether it has content, the count and total size of extra files, a date, one ThreadInfo per
 * conversation thread, and a string dictionary. Both classes keep writeToParcel and the private
 * Parcel constructor in lockstep, with the same fields in the same order and width, because a
 * Parcel has no field names and a mismatch shifts every later read. Threads go through
 * writeTypedList and ThreadInfo.CREATOR; the dictionary goes as a count followed by key and value
 * strings.
 */
package com.dortatra.wcl.api.backup;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortatra.wcl.URI;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to hold the information about a restore operation.
 */
public class RestoreInfo implements Parcelable {

    private boolean mHasContent;
    private int mNumExtraFiles;
    private long mTotalExtraFileSize;
    private Date mDate;
    private List<ThreadInfo> mThreads;
    private Map<String, String> mExternalDict;
    /**
     * The content flag is true only for a byte of exactly 1; writeToParcel writes only 1 or 0, so
     * the two agree.
     */
    private RestoreInfo(Parcel in) {
        mHasContent = in.readByte() == 1 ? true : false;
        mNumExtraFiles = in.readInt();
        mTotalExtraFileSize = in.readLong();
        mDate = new Date(in.readLong());
        mThreads = new ArrayList<>();
        in.readTypedList(mThreads, ThreadInfo.CREATOR);
        mExternalDict = new HashMap<>();
        // The dictionary size is read after the thread list because it is written after it. A
        // count of zero or less leaves the map empty, and a repeated key keeps its last value.
        int numDict = in.readInt();
        for (; numDict>0; numDict--) {
            String key = in.readString();
            String value = in.readString();
            mExternalDict.put(key, value);
        }
    }

    /**
     * Per-thread restore record. Its getters return the stored Date, list and map themselves
     * rather than copies.
     */
    public static class ThreadInfo implements Parcelable {
        private boolean mIsGC;
        private boolean mIsBlocked;
        private boolean mIsHistoryHidden;
        private boolean mIsHistoryPinned;
        private int mNumFiles;
        private int mNumUnreadEntries;
        private long mExpectedFileSize;
        private long mExpectedTotalSize;
        private Date mLastEntryTimestamp;
        private String mName;
        private String mDesc;
        private ArrayList<URI> mPeers;
        private Map<Integer, Integer> mEntriesCounters;

        /**
         * Public empty record with zero counts and sizes and the timestamp set to construction
         * time; mIsHistoryHidden is not assigned and keeps Java's default of false.
         */
        public ThreadInfo() {
            mIsGC = false;
            mIsBlocked = false;
            mIsHistoryPinned = false;
            mNumFiles = 0;
            mNumUnreadEntries = 0;
            mExpectedFileSize = 0;
            mExpectedTotalSize = 0;
            mLastEntryTimestamp = new Date();
            mName = "";
            mDesc = "";
            mPeers = new ArrayList<URI>();
            mEntriesCounters = new HashMap<Integer, Integer>();
        }

        public boolean isGC() {return mIsGC;}
        public boolean isBlocked() {return  mIsBlocked;}
        public boolean isHistoryPinned() {return mIsHistoryPinned;}
        public boolean isHistoryHidden() {return mIsHistoryHidden;}
        public  int numFiles() {return mNumFiles;}
        public int numUnreadEntries() {return mNumUnreadEntries;}
        public long expectedFileSize() {return mExpectedFileSize;}
        public long expectedTotalSize() {return mExpectedTotalSize;}
        public Date lastEntryTimestamp() {return mLastEntryTimestamp;}
        public String name() {return mName;}
        public String desc() {return mDesc;}
        public List<URI> peers() {return mPeers;}
        public Map<Integer, Integer> entriesCounters() {return mEntriesCounters;}

        private ThreadInfo(Parcel in) {
            mIsGC = in.readByte() != 0;
            mIsBlocked = in.readByte() != 0;
            mIsHistoryHidden = in.readByte() != 0;
            mIsHistoryPinned = in.readByte() != 0;
            mNumFiles = in.readInt();
            mNumUnreadEntries = in.readInt();
            mExpectedFileSize = in.readLong();
            mExpectedTotalSize = in.readLong();
            // Epoch milliseconds rebuilt into a Date, matching getTime() on the write side.
            mLastEntryTimestamp = new Date(in.readLong());
            mName = in.readString();
            mDesc = in.readString();
            mPeers = (ArrayList<URI>)in.readSerializable();
            // The counter map is read as a size, then that many int key/value pairs, with the size
            // presizing the HashMap; a written stream of 1, 4, 9 gives {4=9}.
            int s = in.readInt();
            mEntriesCounters = new HashMap<>(s);
            for (int i=0;i<s;i++) {
                mEntriesCounters.put(in.readInt(), in.readInt());
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeByte((byte) (mIsGC ? 1 : 0));
            out.writeByte((byte) (mIsBlocked ? 1 : 0));
            out.writeByte((byte) (mIsHistoryHidden ? 1 : 0));
            out.writeByte((byte) (mIsHistoryPinned ? 1 : 0));
            out.writeInt(mNumFiles);
            out.writeInt(mNumUnreadEntries);
            // File size is written before total size, and the reader must take the two longs in
            // that order or they swap.
            out.writeLong(mExpectedFileSize);
            out.writeLong(mExpectedTotalSize);
            out.writeLong(mLastEntryTimestamp.getTime());
            out.writeString(mName);
            out.writeString(mDesc);
            out.writeSerializable(mPeers);
            // Integer keys and values are unboxed for writeInt, so neither may be null.
            out.writeInt(mEntriesCounters.size());
            for (Map.Entry<Integer, Integer> e : mEntriesCounters.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue());
            }
        }

        @Override
        public int describeContents() {
            // Zero declares no file descriptors or other special objects in the parcel.
            return 0;
        }

        public static final Parcelable.Creator<ThreadInfo> CREATOR = new Parcelable.Creator<ThreadInfo>() {
            public ThreadInfo createFromParcel(Parcel in) {
                return new ThreadInfo(in);
            }

            public ThreadInfo[] newArray(int size) {
                return new ThreadInfo[size];
            }
        };
    }

    public List<ThreadInfo> threads() { return mThreads; }
    public boolean hasContent() { return mHasContent; }
    public int numExtraFiles() { return mNumExtraFiles; }
    public long totalExtraFileSize() { return mTotalExtraFileSize; }
    public Date date() { return mDate; }
    public Map<String, String> externalDict() { return mExternalDict; }

    /**
     * Empty result: no content, no extra files, the current time as date, and an empty thread list
     * and dictionary.
     */
    public RestoreInfo() {
        mHasContent = false;
        mNumExtraFiles = 0;
        mTotalExtraFileSize = 0;
        mDate = new Date();
        mThreads = new ArrayList<ThreadInfo>();
        mExternalDict = new HashMap<String, String>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The boolean is stored as a byte because the reader compares that byte to 1.
        out.writeByte(mHasContent ? (byte)1 : 0);
        out.writeInt(mNumExtraFiles);
        out.writeLong(mTotalExtraFileSize);
        out.writeLong(mDate.getTime());
        out.writeTypedList(mThreads);
        // Writes the entry count first, then each key and value string in map iteration order;
        // writeString also accepts null, which reads back as null.
        out.writeInt(mExternalDict.size());
        for (Map.Entry<String, String> entry : mExternalDict.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }
    }

    public static final Parcelable.Creator<RestoreInfo> CREATOR
            = new Parcelable.Creator<RestoreInfo>() {
        public RestoreInfo createFromParcel(Parcel in) {
            return new RestoreInfo(in);
        }

        public RestoreInfo[] newArray(int size) {
            return new RestoreInfo[size];
        }
    };

}
