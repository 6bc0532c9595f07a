/*
 * Keeps one process-wide map from username to a pair of outgoing and incoming call composer infos,
 * guarded by locking mMap. Each setter fetches or creates the outgoing info, changes one field and
 * sends the whole info through CallComposerUtils. A send happens when the field changed or when
 * the caller's composerId differs from the info's id. The setters return the info's current
 * composerId for the caller to pass next time. richCallStart fills all fields without sending,
 * setAllCallComposerInfo fills them and always sends, and close drops the outgoing side.
 */
package com.ixvoza.callplus.utils.transfer.callcomposer;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.ixvoza.callplus.utils.stack.User;
import com.ixvoza.callplus.utils.transfer.FileInfo;
import com.ixvoza.callplus.utils.transfer.TransferInfo;

import java.util.HashMap;

public class CallComposerMap {
    private static final CallComposerMap sInstance = new CallComposerMap();

    public static CallComposerMap getInstance() {
        return sInstance;
    }

    /**
     * All shown reads and writes happen inside synchronized (mMap). Callers touching the public
     * map directly need the same lock.
     */
    public final HashMap<String, CallComposerMapEntry> mMap = new HashMap<String, CallComposerMapEntry>();

    /**
     * With create false, nothing is ever made: it returns the existing outgoing info or null. With
     * create true, a new info with a fresh id is made when there is no entry or outgoing info, or
     * when composerId is null. A null composerId therefore always replaces the current outgoing
     * info.
     */
    private CallComposerInfo getOutgoingInfo(String username, String composerId, boolean create) {
        synchronized (mMap) {
            CallComposerMapEntry entry = mMap.get(username);

            boolean doCreate = false;
            if (null == entry && create) {
                entry = new CallComposerMapEntry();
                mMap.put(username, entry);
                doCreate = true;
            }
            if (null == entry) {
                return null;
            }

            if (null == entry.outgoing) {
                doCreate |= create;
            } else if (null == composerId) {
                doCreate |= create;
            } else if (composerId.equals(entry.outgoing)) {
                doCreate |= create;
            }

            if (doCreate) {
                // The new info starts with no subject, location or file, importance false, and is
                // marked outgoing.
                entry.outgoing = new CallComposerInfo(User.createWitUser(username),
                        generateComposerId(), null, false, null, null, false);
            }

            return entry.outgoing;
        }
    }

    /**
     * Joins wall-clock milliseconds and elapsed-realtime milliseconds. With wall time 5000 and
     * elapsed 300 the id is "5000-300".
     */
    private String generateComposerId() {
        return System.currentTimeMillis() + "-" + SystemClock.elapsedRealtime();
    }

    public String setImportance(String username, String composerId, boolean importance, TransferInfo.TransferMethod transfer) {
        synchronized (mMap) {
            boolean update = false;
            boolean send = false;

            CallComposerInfo info = getOutgoingInfo(username, composerId, true);
            // A caller passing null gets a freshly created info whose id differs from null, so it
            // is sent even if importance is unchanged.
            if (!TextUtils.equals(composerId, info.composerId)) {
                send = true;
            }
            if (importance != info.importance) {
                update = true;
                info.importance = importance;
            }

            if (update || send) {
                sendCallComposerInfo(info, System.currentTimeMillis(), transfer);
            }

            return info.composerId;
        }
    }

    public String setSubject(String username, String composerId, String subject, TransferInfo.TransferMethod transfer) {
        synchronized (mMap) {
            boolean update = false;
            boolean send = false;

            CallComposerInfo info = getOutgoingInfo(username, composerId, true);
            if (!TextUtils.equals(composerId, info.composerId)) {
                send = true;
            }
            if (!TextUtils.equals(subject, info.subject)) {
                update = true;
                info.subject = subject;
            }

            if (update || send) {
                sendCallComposerInfo(info, System.currentTimeMillis(), transfer);
            }

            return info.composerId;
        }
    }

    public String setLocation(String username, String composerId, Double latitude, Double longitude, TransferInfo.TransferMethod transfer) {
        synchronized (mMap) {
            boolean update = false;
            boolean send = false;

            CallComposerInfo info = getOutgoingInfo(username, composerId, true);
            if (!TextUtils.equals(composerId, info.composerId)) {
                send = true;
            }

            Pair<Double, Double> coordinates = null;
            // A pair is built when either coordinate is given, even with one member null. Both
            // null clears the location.
            if (latitude != null || longitude != null) {
                coordinates = new Pair<Double, Double>(latitude, longitude);
            }

            // Counts as a change when an existing location is cleared, or when the new pair
            // differs from the stored one; Pair.equals compares both members.
            if ((coordinates == null && info.location != null)
                    || (coordinates != null && !coordinates.equals(info.location))) {
                update = true;
                info.location = coordinates;
            }

            if (update || send) {
                sendCallComposerInfo(info, System.currentTimeMillis(), transfer);
            }

            return info.composerId;
        }
    }

    /**
     * Never creates info. The address is kept only when both coordinates equal the current
     * location exactly, so a lookup for earlier coordinates is dropped. A pair with a null member
     * never matches.
     */
    public boolean setLocationAddress(String username, String composerId, double latitude, double longitude, String address) {
        synchronized (mMap) {
            boolean sent = false;

            CallComposerInfo info = getOutgoingInfo(username, composerId, false);

            if (null != info && null != info.location
                    && null != info.location.first && null != info.location.second
                    && latitude == info.location.first && longitude == info.location.second) {
                info.locationAddress = address;

                sent = true;
            }

            return sent;
        }
    }

    public String setImage(String username, String composerId, FileInfo fileInfo, TransferInfo.TransferMethod transfer) {
        synchronized (mMap) {
            boolean send = false;
            boolean update = false;

            CallComposerInfo info = getOutgoingInfo(username, composerId, true);
            if (!TextUtils.equals(composerId, info.composerId)) {
                send = true;
            }

            // The time is taken before the image is compared and replaced, and is passed on as the
            // send start time.
            long startTimeMs = System.currentTimeMillis();

            // True when the image was set, cleared or replaced by one that FileInfo.sameInfo
            // reports as different.
            update |= updateCallComposerImage(info, fileInfo, false);

            if (update || send) {
                sendCallComposerInfo(info, startTimeMs, transfer);
            }

            return info.composerId;
        }
    }

    public CallComposerInfo richCallStart(String username, String composerId, String subject, boolean importance, Pair<Double, Double> location, FileInfo fileInfo, TransferInfo.TransferMethod sendByDefault) {
        synchronized (mMap) {
            long startTimeMs = System.currentTimeMillis();

            // Fields are overwritten unconditionally and nothing is sent. The returned info is the
            // live object stored in the map, not a copy.
            CallComposerInfo info = getOutgoingInfo(username, composerId, true);
            info.subject = subject;
            info.importance = importance;
            info.location = location;
            updateCallComposerImage(info, fileInfo, false);

            return info;
        }
    }

    /**
     * Drops the outgoing info for the user, and the whole entry when no incoming info is left.
     */
    public void close(String username) {
        synchronized (mMap) {
            CallComposerMapEntry entry = mMap.get(username);
            if (entry != null) {
                entry.outgoing = null;
                if (entry.incoming == null) {
                    mMap.remove(username);
                }
            }
        }
    }

    public String setAllCallComposerInfo(String username, String composerId, String subject, boolean importance, Pair<Double, Double> location, FileInfo fileInfo, TransferInfo.TransferMethod sendByDefault) {
        synchronized (mMap) {
            long startTimeMs = System.currentTimeMillis();

            // Same filling as richCallStart, but the info is then always sent, whether or not
            // anything changed.
            CallComposerInfo info = getOutgoingInfo(username, composerId, true);
            info.subject = subject;
            info.importance = importance;
            info.location = location;
            updateCallComposerImage(info, fileInfo, false);

            sendCallComposerInfo(info, startTimeMs, sendByDefault);
            return info.composerId;
        }
    }

    private void sendCallComposerInfo(final CallComposerInfo info, long startTime, TransferInfo.TransferMethod transfer) {
        CallComposerUtils.sendCallComposerInfo(info, startTime, transfer);
    }

    /**
     * Returns false for a null info and when both old and new files are null. A null new file
     * clears an existing one. Otherwise the new file replaces the old only when sameInfo says they
     * differ.
     */
    private boolean updateCallComposerImage(CallComposerInfo info, FileInfo fileInfo, boolean incoming) {
        boolean update = false;
        if (null != info) {
            if (null != info.fileInfo) {
                if (null == fileInfo) {
                    info.fileInfo = fileInfo;
                    update = true;
                } else if (!info.fileInfo.sameInfo(fileInfo, incoming)) {
                    info.fileInfo = fileInfo;
                    update = true;
                }
            } else {
                if (null != fileInfo) {
                    info.fileInfo = fileInfo;
                    update = true;
                }
            }
        }
        return update;
    }

    /**
     * Never creates an info, so it returns null when the user has no outgoing info.
     */
    public CallComposerInfo getCallComposerInfo(String username, String composerId) {
        return getOutgoingInfo(username, composerId, false);
    }

    /**
     * Holds both directions for one username. close removes the whole entry only once incoming is
     * also null.
     */
    public static class CallComposerMapEntry {
        public CallComposerInfo outgoing;
        public CallComposerInfo incoming;
    }
}
