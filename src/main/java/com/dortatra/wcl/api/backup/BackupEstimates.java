/*
 * Holds size estimates for a backup, a total plus one ThreadInfo record per conversation thread,
 * and moves them between Android processes as a Parcel. Each class writes its fields in
 * writeToParcel and reads them back in its private Parcel constructor, reached through its
 * CREATOR. Both sides use the same order and widths, so a field added, removed or reordered must
 * change both together. The thread list goes out through writeTypedList and comes back through
 * ThreadInfo.CREATOR.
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
 * Class used to hold the estimated information about a backup operation.
 */
public class BackupEstimates implements Parcelable {

    private int mNumExtraFiles;
    private long mExpectedBackupSize;
    private List<ThreadInfo> mThreads;
    /**
     * Reads fields in the order writeToParcel writes them: the extra-file count as an int, the
     * expected size as a long, then the typed list of threads rebuilt through ThreadInfo.CREATOR
     * into a fresh list.
     */
    private BackupEstimates(Parcel in) {
        mNumExtraFiles = in.readInt();
        mExpectedBackupSize = in.readLong();
        mThreads = new ArrayList<>();
        in.readTypedList(mThreads, BackupEstimates.ThreadInfo.CREATOR);
    }

    /**
     * Per-thread estimate. Its getters hand back the stored Date, list and map themselves, so a
     * caller that changes them changes this record.
     */
    public static class ThreadInfo implements Parcelable {
        private boolean mIsGC;
        private boolean mIsBlocked;
        private boolean mIsHistoryHidden;
        private boolean mIsHistoryPinned;
        private int mNumFiles;
        private int mNumUnreadEntries;
        private long mExpectedSize;
        private Date mLastEntryTimestamp;
        private URI mSomeEntryUri;
        private String mName;
        private String mDesc;
        private ArrayList<URI> mPeers;
        private Map<Integer, Integer> mEntriesCounters;


        /**
         * Gives an empty record: flags false, counts and size zero, timestamp set to the moment of
         * construction, and empty name, description, peers and counters.
         */
        ThreadInfo() {
            mIsGC = false;
            mIsBlocked = false;
            mIsHistoryHidden = false;
            mIsHistoryPinned = false;
            mNumFiles = 0;
            mNumUnreadEntries = 0;
            mExpectedSize = 0;
            mLastEntryTimestamp = new Date();
            mSomeEntryUri = new URI();
            mName = "";
            mDesc = "";
            mPeers = new ArrayList<URI>();
            mEntriesCounters = new HashMap<Integer, Integer>();
        }

        public boolean isGC() {return mIsGC;}
        public boolean isBlocked() {return  mIsBlocked;}
        public boolean isHistoryHidden() {return mIsHistoryHidden;}
        public boolean isHistoryPinned() {return mIsHistoryPinned;}
        public  int numFiles() {return mNumFiles;}
        public int numUnreadEntries() {return mNumUnreadEntries;}
        public long expectedSize() {return mExpectedSize;}
        public Date lastEntryTimestamp() {return mLastEntryTimestamp;}
        public URI someEntryURI() {return mSomeEntryUri;}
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
            mExpectedSize = in.readLong();
            // The timestamp travels as epoch milliseconds, so the rebuilt Date equals the written
            // one to the millisecond.
            mLastEntryTimestamp = new Date(in.readLong());
            mSomeEntryUri = (URI)in.readSerializable();
            mName = in.readString();
            mDesc = in.readString();
            // The peer list is read back as one serialized object and cast, matching
            // writeSerializable of the ArrayList on the write side.
            mPeers = (ArrayList<URI>)in.readSerializable();
            // The counter map arrives as its size followed by that many int key/value pairs; the
            // size also presizes the HashMap.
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
            out.writeLong(mExpectedSize);
            out.writeLong(mLastEntryTimestamp.getTime());
            out.writeSerializable(mSomeEntryUri);
            out.writeString(mName);
            out.writeString(mDesc);
            out.writeSerializable(mPeers);
            // Writes the pair count first so the reader knows how many pairs to read, then each
            // entry in HashMap iteration order. For a map {3=5, 7=1} that is 2, then 3, 5, 7, 1 or
            // 7, 1, 3, 5. Keys and values are unboxed, so neither may be null.
            out.writeInt(mEntriesCounters.size());
            for (Map.Entry<Integer, Integer> e : mEntriesCounters.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue());
            }
        }

        @Override
        public int describeContents() {
            // Zero declares that the parcel holds no special objects such as file descriptors.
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
    /**
     * Derived from the list size rather than stored, so it always matches threads().
     */
    public int numThreads() { return mThreads.size(); }
    public int numExtraFiles() { return mNumExtraFiles; }
    public long expectedBackupSize() { return mExpectedBackupSize; }

    public BackupEstimates() {
        mNumExtraFiles = 0;
        mExpectedBackupSize = 0;
        mThreads = new ArrayList<ThreadInfo>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mNumExtraFiles);
        out.writeLong(mExpectedBackupSize);
        // Stays after the int and long so it matches the read order in the Parcel constructor.
        out.writeTypedList(mThreads);
    }

    public static final Parcelable.Creator<BackupEstimates> CREATOR
            = new Parcelable.Creator<BackupEstimates>() {
        public BackupEstimates createFromParcel(Parcel in) {
            return new BackupEstimates(in);
        }

        public BackupEstimates[] newArray(int size) {
            return new BackupEstimates[size];
        }
    };
}
