package com.dortatra.wcl;

import android.util.Pair;

import androidx.annotation.IntDef;

import com.dortatra.wcl.jni.Native;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The FileTransferInfo object represents an item in the Message History.
 */
public class FileTransferInfo extends Native {

    /**
     * Tag for the ReportManagerAPI.error calls made when a nested enum gets an int it cannot map.
     */
    private static final String TAG = "COMLib.FileTransferInfo";
    /**
     * -1 is the same value the getters below report for "no bundle" and "no position".
     */
    public static final int INVALID_ID = -1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            STATE_REASON_NONE,
            STATE_REASON_FILETRANSFER_RESUMED,
            STATE_REASON_DELIVERY_FAILED,
            STATE_REASON_SERVER_DATA_LIMIT_EXCEEDED,
            STATE_REASON_SERVER_AUTH_FAILED,
            STATE_REASON_MAX_FILE_SIZE_REACHED,
            STATE_REASON_SERVER_ERROR})
    public @interface StateReason {}

    /**
     * These numbers cross the native boundary as plain ints through getStateReason and
     * setStateReason, so an existing value must never be renumbered.
     */
    public static final int STATE_REASON_NONE = 0;
    public static final int STATE_REASON_FILETRANSFER_RESUMED = 1;
    public static final int STATE_REASON_DELIVERY_FAILED = 2;
    public static final int STATE_REASON_SERVER_DATA_LIMIT_EXCEEDED = 3;
    public static final int STATE_REASON_SERVER_AUTH_FAILED = 4;
    public static final int STATE_REASON_MAX_FILE_SIZE_REACHED = 5;
    /**
     * SERVER_ERROR is 1000, not 6, so a new reason can take 6 to 999 without touching it.
     */
    public static final int STATE_REASON_SERVER_ERROR = 1000;

    /**
     * Same values as {@link MetaDataType}.
     */
    @Deprecated
    public static final int DURATION_MILLIS = 0;
    /**
     * Each deprecated constant must keep the same number as its MetaDataType twin. NONE is 4 in
     * both places, between FILE_VALIDITY and STICKER_AUDIO_PATH, not the highest value.
     */
    @Deprecated
    public static final int FILE_NAME = 1;
    @Deprecated
    public static final int FILE_URL = 2;
    @Deprecated
    public static final int FILE_VALIDITY = 3;
    @Deprecated
    public static final int NONE = 4;
    @Deprecated
    public static final int STICKER_AUDIO_PATH = 5;
    @Deprecated
    public static final int STICKER_IMAGE_PATH = 6;
    @Deprecated
    public static final int THUMB_URL = 7;
    @Deprecated
    public static final int VVM_TEXT = 8;

    /**
     * The file metadata types that can be set to or retrieved from the meta data map in this object.
     * Multiple metadata types can be stored in each object.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            // The order in this list has no effect; only the numbers on the constants below count.
            // NONE is listed last but equals 4.
            DURATION_MILLIS,
            FILE_NAME,
            FILE_URL,
            FILE_VALIDITY,
            STICKER_AUDIO_PATH,
            STICKER_IMAGE_PATH,
            THUMB_URL,
            VVM_TEXT,
            NONE})
    public @interface MetaDataType {
        // These values must match the deprecated top-level constants one for one. Changing either
        // set alone makes old and new callers disagree on a key.
        int DURATION_MILLIS = 0;
        int FILE_NAME = 1;
        int FILE_URL = 2;
        int FILE_VALIDITY = 3;
        int STICKER_AUDIO_PATH = 5;
        int STICKER_IMAGE_PATH = 6;
        int THUMB_URL = 7;
        int VVM_TEXT = 8;
        int NONE = 4;
    }

    /**
     * The tech of how the FileTransfer was sent/received. Possible modes are
     * none/unknown, MSRP, HTTP, SMS, PLUGIN, using chat, using XMS CPM and using
     * XMS Interop.
     */
    public static enum Tech {
        /**
         * The declaration order matches the numbers in fromInt (NONE 0 to XMSoIP 7). A new
         * constant needs a matching case, or its number decodes as null.
         */
        FT_TECH_NONE, FT_TECH_MSRP, FT_TECH_HTTP, FT_TECH_XMS,
        FT_TECH_PLUGIN, FT_TECH_FToCHAT,
        FT_TECH_CPM, FT_TECH_XMSoIP,
        ;

        /**
         * Converts an int to a Tech. An unknown value is reported through ReportManagerAPI and
         * gives null instead of throwing.
         */
        private static Tech fromInt(int i) {
            switch (i) {
                case 0:
                    return FT_TECH_NONE;
                case 1:
                    return FT_TECH_MSRP;
                case 2:
                    return FT_TECH_HTTP;
                case 3:
                    return FT_TECH_XMS;
                case 4:
                    return FT_TECH_PLUGIN;
                case 5:
                    return FT_TECH_FToCHAT;
                case 6:
                    return FT_TECH_CPM;
                case 7:
                    return FT_TECH_XMSoIP;
            }
            // This line is reached only when no case matched, for example for 8 or -1.
            ReportManagerAPI.error(TAG, "unknown Tech: " + i);
            return null;
        }
    }

    /**
     * Defines which service has been used to initiate the file transfer.
     */
    public static enum ServiceType {
        /**
         * The declaration order matches fromInt, FILE_TRANSFER 0 to CHATBOT 5.
         */
        FT_SERVICETYPE_FILE_TRANSFER,
        FT_SERVICETYPE_IMAGE_SHARE,
        FT_SERVICETYPE_GEOLOCATION,
        FT_SERVICETYPE_GENERIC_FILE_TRANSFER,
        FT_SERVICETYPE_BROADCAST,
        FT_SERVICETYPE_CHATBOT,
        ;

        /**
         * Converts an int to a ServiceType. An unknown value is reported and gives null.
         */
        private static ServiceType fromInt(int i) {
            switch (i) {
                case 0:
                    return FT_SERVICETYPE_FILE_TRANSFER;
                case 1:
                    return FT_SERVICETYPE_IMAGE_SHARE;
                case 2:
                    return FT_SERVICETYPE_GEOLOCATION;
                case 3:
                    return FT_SERVICETYPE_GENERIC_FILE_TRANSFER;
                case 4:
                    return FT_SERVICETYPE_BROADCAST;
                case 5:
                    return FT_SERVICETYPE_CHATBOT;
            }
            ReportManagerAPI.error(TAG, "unknown ServiceType: " + i);
            return null;
        }
    }

    /**
     * States a FileTransfer item may have.
     * These states do not necessarily match the states of the underlying protocol.
     */
    public static enum State {
        /**
         * The declaration order matches fromInt, IDLE 0 to FAILED 13. Inserting a constant
         * anywhere means every later case must move with it.
         */
        FT_STATE_IDLE,
        FT_STATE_PRE_PROCESSING,
        FT_STATE_PENDING_ACCEPT,
        FT_STATE_PENDING_RESUME,
        FT_STATE_TRANSFER_QUEUE,
        FT_STATE_CONNECTING,
        FT_STATE_TRANSFERRING,
        FT_STATE_SENDING,
        FT_STATE_TRANSFERRED,


        /**
         * The blank lines above do not change the numbering: POST_PROCESSING is 9, straight after
         * TRANSFERRED at 8.
         */
        FT_STATE_POST_PROCESSING,

        /**
         * EXPIRED through FAILED take 10 to 13 in fromInt.
         */
        FT_STATE_EXPIRED,
        FT_STATE_CANCELLED_LOCALLY,
        FT_STATE_CANCELLED_REMOTELY,
        FT_STATE_FAILED,

        /**
         * Group transfers only: the file reached (14) or was seen by (15) a participant.
         */
        FT_STATE_DELIVERED,
        FT_STATE_DISPLAYED,
        ;

        /**
         * Converts an int to a State. An unknown value such as 16 is reported and gives null.
         */
        private static State fromInt(int i) {
            switch (i) {
                case 0:
                    return FT_STATE_IDLE;
                case 1:
                    return FT_STATE_PRE_PROCESSING;
                case 2:
                    return FT_STATE_PENDING_ACCEPT;
                case 3:
                    return FT_STATE_PENDING_RESUME;
                case 4:
                    return FT_STATE_TRANSFER_QUEUE;
                case 5:
                    return FT_STATE_CONNECTING;
                case 6:
                    return FT_STATE_TRANSFERRING;
                case 7:
                    return FT_STATE_SENDING;
                case 8:
                    return FT_STATE_TRANSFERRED;
                case 9:
                    return FT_STATE_POST_PROCESSING;
                case 10:
                    return FT_STATE_EXPIRED;
                case 11:
                    return FT_STATE_CANCELLED_LOCALLY;
                case 12:
                    return FT_STATE_CANCELLED_REMOTELY;
                case 13:
                    return FT_STATE_FAILED;
                case 14:
                    return FT_STATE_DELIVERED;
                case 15:
                    return FT_STATE_DISPLAYED;
            }
            ReportManagerAPI.error(TAG, "unknown State: " + i);
            return null;
        }
    }

    /**
     * States the time out behavior applied to a file transfer.
     */
    public static enum TimeoutState {
        /**
         * The declaration order matches fromInt, NONE 0 to REVOCATION 3.
         */
        FT_TIMEOUT_STATE_NONE, FT_TIMEOUT_STATE_TIMEOUT, FT_TIMEOUT_STATE_IGNORE, FT_TIMEOUT_STATE_REVOCATION;

        /**
         * Converts an int to a TimeoutState. An unknown value is reported and gives null.
         */
        private static TimeoutState fromInt(int i) {
            switch (i) {
                case 0:
                    return FT_TIMEOUT_STATE_NONE;
                case 1:
                    return FT_TIMEOUT_STATE_TIMEOUT;
                case 2:
                    return FT_TIMEOUT_STATE_IGNORE;
                case 3:
                    return FT_TIMEOUT_STATE_REVOCATION;
            }
            ReportManagerAPI.error(TAG, "unknown timeout state: " + i);
            return null;
        }
    }

    /**
     * The disposition state of the file transfer.
     */
    public static enum DispositionState {
        /**
         * The declaration order matches fromInt, NONE 0 to DISPLAYED 4.
         */
        DISPOSITION_STATE_NONE,
        DISPOSITION_STATE_SENT,
        DISPOSITION_STATE_FAILED,
        DISPOSITION_STATE_DELIVERED,
        DISPOSITION_STATE_DISPLAYED,
        ;

        /**
         * Converts an int to a DispositionState. An unknown value is reported and gives null.
         */
        private static DispositionState fromInt(int i) {
            switch (i) {
                case 0:
                    return DISPOSITION_STATE_NONE;
                case 1:
                    return DISPOSITION_STATE_SENT;
                case 2:
                    return DISPOSITION_STATE_FAILED;
                case 3:
                    return DISPOSITION_STATE_DELIVERED;
                case 4:
                    return DISPOSITION_STATE_DISPLAYED;
            }
            // This message is logged under the literal tag "FileTransferInfo", not TAG.
            ReportManagerAPI.error("FileTransferInfo", "unknown disposition state: " + i);
            return null;
        }
    }

    /**
     * States the One-2One statuses.
     * For Group statuses see {@link #getParticipantsStates()}
     */
    public static enum PartialState {
        /**
         * The declaration order matches fromInt, NONE 0 to FULL 2.
         */
        NONE, SOME, FULL;

        /**
         * Unlike the other enums here, an unknown value gives null without any report.
         */
        private static PartialState fromInt(int i) {
            switch (i) {
                case 0:
                    return NONE;
                case 1:
                    return SOME;
                case 2:
                    return FULL;
            }
            return null;
        }
    }

    /**
     * The file transfer special flags which can be used to filter file transfers in file transfers query
     * or decide special actions to take on the file transfer at hand.
     */
    public class SpecialFlags {
        /**
         * These are single bits that combine by OR into the int from getSpecialFlags. For example,
         * STFW | USED_IN_CALL_SHARING is 0x42. Test a flag with (flags & X) != 0. Bits 0x01, 0x04
         * and 0x08 are not defined here, so a new flag must not reuse a value listed below.
         */
        public static final int FTINFO_SPECIAL_STFW = 0x02; // store and forward file
        /**
         * Call composer, unanswered call, in-call sharing, enriched call composer and enriched
         * post call each own one bit, 0x10 to 0x100.
         */
        public static final int FTINFO_SPECIAL_USED_CALL_COMPOSER = 0x10;
        public static final int FTINFO_SPECIAL_USED_CALL_UNANSWERED =
            0x20;                                          // call unanswered banner
        public static final int FTINFO_SPECIAL_USED_IN_CALL_SHARING = 0x40;
        public static final int FTINFO_SPECIAL_USED_ENRICHED_CALLCOMPOSER = 0x80;
        public static final int FTINFO_SPECIAL_USED_ENRICHED_POST_CALL = 0x100;
    }

    /**
     * The file transfer filters which can be used to filter file transfers in file transfers query
     * or decide special actions to take on the file transfer at hand.
     */
    public class FiltersMask {
        /**
         * FILTER_NONE is 0 and sets no bit, so it cannot be found with &. Compare the whole mask
         * to 0 instead.
         */
        public static final int FILTER_NONE = 0x00;
        /**
         * Test with (getFilters() & FILTER_MP4TRANSCODING) != 0, because other bits may be set as
         * well.
         */
        public static final int FILTER_MP4TRANSCODING = 0x01;
    }

    /**
     * Hands an existing native offset to Native. The public constructor below passes none.
     */
    protected FileTransferInfo(long ctorOffset) {
        super(ctorOffset);
    }

    public FileTransferInfo() {
        super();
    }

    /**
     * Gets the id of the account the file transfer is associated with.
     *
     * @return The id of the account the file transfer is associated with.
     */
    public native int getAccId();

    /**
     * Gets the ID of the BundleFile the file transfer is part of.
     *
     * @return The ID of the BundleFile the file transfer is part of, -1, invalid, if not part of a
     * bundle.
     */
    public native int getBundleId();

    /**
     * Gets the position of the file transfer in the bundle file.
     *
     * @return The position of the file transfer in the bundle file, -1, invalid.
     */
    public native int getBundlePosition();

    /**
     * Gets the participants' status when the status is partial (PartialState.SOME).
     *
     * @return The URIs of the participants and their status.
     */
    public native Map<URI, Pair<DispositionState, Date>> getParticipantsStates();

    /**
     * Gets each participant's transfer state, for group transfers.
     *
     * @return The URIs of the participants and their transfer state.
     */
    public native Map<URI, Pair<State, Date>> getParticipantStates();

    /**
     * Gets the Delivered Partial Status of the File Transfer, either for 1-2-1 or Group chat
     *
     * @return The DeliveredPartialState object.
     *
     * @see FileTransferInfo.PartialState
     */
    public native PartialState getDeliverPartialState();

    /**
     * Gets the Displayed Partial Status of the File Transfer, either for 1-2-1 or Group chat.
     * Group chat will be empty until we get a status.
     *
     * @return The DisplayedPartialState object.
     *
     * @see FileTransferInfo.PartialState
     */
    public native PartialState getDisplayPartialState();

    /**
     * Gets the Failed Partial Status of the File Transfer, either for 1-2-1 or Group chat.
     * Group chat will be empty until we get a status.
     *
     * @return The FailedPartialState object.
     *
     * @see FileTransferInfo.PartialState
     */
    public native PartialState getFailPartialState();

    /**
     * Gets the Revocation Partial Status of the File Transfer, either for 1-2-1 or Group chat.
     * Group chat will be empty until we get a status.
     *
     * @return The RevocationPartialState object.
     *
     * @see FileTransferInfo.PartialState
     */
    public native PartialState getRevocationPartialState();

    /**
     * Gets the Timedout Partial Status of the File Transfer, either for 1-2-1 or Group chat.
     * Group chat will be empty until we get a status.
     *
     * @return The TimedoutPartialState object.
     *
     * @see FileTransferInfo.PartialState
     */
    public native PartialState getTimedoutPartialState();

    /**
     * Gets the Send Partial Status of the File Transfer, either for 1-2-1 or Group chat.
     *
     * @return The SendPartialState object.
     *
     * @see FileTransferInfo.PartialState
     */
    public native PartialState getSendPartialState();

    /**
     * Check whether if we got any Disposition Report on the FT from a remote endpoint.
     *
     * @return True if received a Disposition Report, otherwise False
     */
    public native boolean isDisplayed();

    /**
     * Gets the handler data of the file transfer
     *
     * @return The handler data
     */
    public native String getHandlerData();

    /**
     * Gets the direction of the file transfer, incoming or outgoing
     *
     * @return True if the file transfer is incoming and false otherwise
     */
    public native boolean isIncoming();

    /**
     * Gets the send/receive state of the File Transfer
     *
     * @return The send/receive state of the File Transfer
     */
    public native State getState();

    /**
     * Returns one of the StateReason values, including 1000 for SERVER_ERROR.
     */
    @StateReason
    public native int getStateReason();

    /**
     * Gets the type of the File Transfer
     *
     * @return The type of the File Transfer
     */
    public native MediaType getFileType();

    /**
     * Gets the metadata of the file transfer
     *
     * @return The metadata values by metadata type
     */
    public native HashMap<MetaDataType, String> getMetaData();

    /**
     * Gets the sender's URI
     *
     * @return The sender's URI
     */
    public native URI getFrom();

    /**
     * Get the URI of the conversation corresponding with this FileTransferInfo
     *
     * @return The URI of the conversation corresponding with this FileTransferInfo
     */
    public native URI getPeer();

    /**
     * Gets the file transfer ServiceType
     *
     * @return service type
     *
     * @see ServiceType
     */
    public native ServiceType getServiceType();

    /**
     * Gets the file size in bytes
     *
     * @return The file size in bytes
     */
    public native long getFileSize();

    /**
     * Gets the file name
     *
     * @return The file name
     */
    public native String getFileName();

    /**
     * Gets the thumbnail file type if available
     *
     * @return The thumbnail file type if available (in general the file type of the thumbnail).
     */
    public native MediaType getThumbnailType();

    /**
     * Gets the path to the file to transfer.
     *
     * @return The path to the file to transfer.
     *
     * @see FileStorePath
     */
    public native FileStorePath getFilePath();

    /**
     * Gets the thumbnail size in bytes
     *
     * @return The thumbnail size in bytes
     */
    public native long getThumbnailSize();

    /**
     * Gets the transferred size in bytes
     *
     * @return The transferred size in bytes
     */
    public native long getTransferredSize();

    /**
     * Gets the show progress started and finished size in bytes
     *
     * @return The finished size in bytes
     */
    public native long getProgressFinishedSteps();

    /**
     * Gets the show progress max size in bytes: it's a constant size for the task.
     *
     * @return The progress max size in bytes
     */
    public native long getProgressTotalSteps();

    /**
     * Gets the MSRP transfer identity
     *
     * @return The MSRP transfer identity
     */
    public native String getNetworkId();

    /**
     * The opaque tag used as an identifier for the entire file transfer
     *
     * @return the loosely opaque tag.
     */
    public native String getOpaqueTag();

    /**
     * Gets the thumbnail path.
     *
     * @return The thumbnail path.
     *
     * @see FileStorePath
     */
    public native FileStorePath getThumbnailPath();

    /**
     * Gets the file transfer id
     *
     * @return The primary key or The file transfer id
     */
    public native int getId();

    /**
     * Gets the timeout state
     *
     * @return The timeout state
     *
     * @see TimeoutState
     */
    public native TimeoutState getTimeoutState();

    /**
     * Gets the transfer technology
     *
     * @return The transfer technology
     *
     * @see Tech
     */
    public native Tech getTech();

    /**
     * Gets the transferred disposition state such as sent, failed, delivered or displayed
     *
     * @return The disposition state
     *
     * @see DispositionState
     */
    public native DispositionState getDispositionState();

    /**
     * Gets the timestamp for the disposition state.
     *
     * @return The timestamp for the disposition state
     *
     * @see DispositionState
     */
    public native Date getDispositionStateTimestamp();

    /**
     * Gets the creation timestamp of the file transfer.
     *
     * @return The creation timestamp of the file transfer
     */
    public native Date getTimestamp();

    /**
     * Gets the history timestamp of the file transfer.
     *
     * @return The history timestamp of the file transfer
     */
    public native Date getHistoryTimestamp();

    public native long getHistoryOrder();

    public native Date getStateTimestamp();

    public native boolean isSpam();

    /**
     * Gets the special flags of the file transfer
     * @return The special flags of the file transfer
     */
    public native int getSpecialFlags();

    /**
     * Return the WCL filters bitmask applied to the file transfer
     * @return a bit mask of {@link FileTransferInfo.FiltersMask}.
     */
    public native int getFilters();

    /**
     * Sets the transferred file's size
     */
    public native void setFileSize(long fileSize);

    /**
     * Sets the tranferred size
     */
    public native void setTransferredSize(long transferredSize);

    /**
     * Both hooks are native. This class keeps no Java-side instance fields, so every value lives
     * on the native side.
     */
    @Override
    protected native long jniCtor();

    @Override
    protected native void jniDtor(long ctorOffset);

    /**
     * Collects values through native setters and produces a FileTransferInfo with build(). Like
     * FileTransferInfo, it keeps no Java-side fields.
     */
    public static class Builder extends Native {
        /**
         * Private: only code inside this class can wrap an existing native offset in a Builder.
         */
        private Builder(long ctorOffset) {
            super(ctorOffset);
        }

        public Builder() {
            super();
        }

        /**
         * Copies an existing transfer into a new builder. The account id, id, opaque tag, file
         * name, transferred size, progress steps, handler data and partial states are not copied,
         * so build() gives them the builder's defaults, not the values from ft. Each getter's
         * result, including null, is passed on unchanged.
         */
        public Builder(FileTransferInfo ft) {
            this();

            setBundleId(ft.getBundleId());
            setBundlePosition(ft.getBundlePosition());
            // The disposition state and its timestamp are copied together so the built object
            // keeps a matching pair.
            setDispositionState(ft.getDispositionState());
            setDispositionStateTimestamp(ft.getDispositionStateTimestamp());
            setMetaData(ft.getMetaData());
            setNetworkId(ft.getNetworkId());
            setFilePath(ft.getFilePath());
            setFileSize(ft.getFileSize());
            setFileType(ft.getFileType());
            setFilters(ft.getFilters());
            setFrom(ft.getFrom());
            setHistoryTimestamp(ft.getHistoryTimestamp());
            setPeer(ft.getPeer());
            setServiceType(ft.getServiceType());
            // The state and its reason are copied together. The reason alone is an int that only
            // has meaning beside its state.
            setState(ft.getState());
            setStateReason(ft.getStateReason());
            setTech(ft.getTech());
            setThumbnailPath(ft.getThumbnailPath());
            setThumbnailSize(ft.getThumbnailSize());
            setThumbnailType(ft.getThumbnailType());
            setTimestamp(ft.getTimestamp());
            setTimeoutState(ft.getTimeoutState());
            setIncoming(ft.isIncoming());
            // isDisplayed on the source maps to setDisplayed here; the builder's getter is named
            // getDisplayed instead.
            setDisplayed(ft.isDisplayed());
            setSpecialFlags(ft.getSpecialFlags());
        }

        /**
         * builds the FileTransferInfo
         *
         * @return the built FileTransferInfo
         */
        public native FileTransferInfo build();

        /**
         * Gets the id of the account the file transfer is associated with.
         *
         * @return The id of the account the file transfer is associated with.
         */
        public native int getAccId();

        /**
         * Gets the ID of the BundleFile the file transfer is part of.
         *
         * @return The ID of the BundleFile the file transfer is part of, -1, invalid, if not part of a
         * bundle.
         */
        public native int getBundleId();

        /**
         * Gets the position of the file transfer in the bundle file.
         *
         * @return The position of the file transfer in the bundle file, -1, invalid.
         */
        public native int getBundlePosition();

        /**
         * Gets the Delivered Partial Status of the File Transfer, either for 1-2-1 or Group chat
         *
         * @return The DeliveredPartialState object.
         *
         * @see com.dortatra.wcl.FileTransferInfo.PartialState
         */
        public native PartialState getDeliverPartialState();

        /**
         * Gets the Displayed Partial Status of the File Transfer, either for 1-2-1 or Group chat.
         * Group chat will be empty until we get a status.
         *
         * @return The DisplayedPartialState object.
         *
         * @see com.dortatra.wcl.FileTransferInfo.PartialState
         */
        public native PartialState getDisplayPartialState();

        /**
         * Gets the Failed Partial Status of the File Transfer, either for 1-2-1 or Group chat.
         * Group chat will be empty until we get a status.
         *
         * @return The FailedPartialState object.
         *
         * @see com.dortatra.wcl.FileTransferInfo.PartialState
         */
        public native PartialState getFailPartialState();

        /**
         * Gets the Revocation Partial Status of the File Transfer, either for 1-2-1 or Group chat.
         * Group chat will be empty until we get a status.
         *
         * @return The RevocationPartialState object.
         *
         * @see com.dortatra.wcl.FileTransferInfo.PartialState
         */
        public native PartialState getRevocationPartialState();

        /**
         * Gets the Timedout Partial Status of the File Transfer, either for 1-2-1 or Group chat.
         * Group chat will be empty until we get a status.
         *
         * @return The TimedoutPartialState object.
         *
         * @see com.dortatra.wcl.FileTransferInfo.PartialState
         */
        public native PartialState getTimedoutPartialState();

        /**
         * Gets the Send Partial Status of the File Transfer, either for 1-2-1 or Group chat.
         *
         * @return The SendPartialState object.
         *
         * @see com.dortatra.wcl.FileTransferInfo.PartialState
         */
        public native PartialState getSendPartialState();

        /**
         * Check whether if we got any Disposition Report on the FT from a remote endpoint.
         *
         * @return True if received a Disposition Report, otherwise False
         */
        public native boolean getDisplayed();

        /**
         * Gets the direction of the file transfer, incoming or outgoing
         *
         * @return True if the file transfer is incoming and false otherwise
         */
        public native boolean getIncoming();

        /**
         * Gets the send/receive state of the File Transfer
         *
         * @return The send/receive state of the File Transfer
         */
        public native State getState();

        /**
         * Returns one of the StateReason values.
         */
        @StateReason
        public native int getStateReason();

        /**
         * Gets the type of the File Transfer
         *
         * @return The type of the File Transfer
         */
        public native MediaType getFileType();

        /**
         * Gets the metadata of the file transfer
         *
         * @return The metadata values by metadata type
         */
        public native HashMap<MetaDataType, String> getMetaData();

        /**
         * Gets the sender's URI
         *
         * @return The sender's URI
         */
        public native URI getFrom();

        /**
         * Get the URI of the conversation corresponding with this FileTransferInfo
         *
         * @return The URI of the conversation corresponding with this FileTransferInfo
         */
        public native URI getPeer();

        /**
         * Gets the file transfer ServiceType
         *
         * @return service type
         *
         * @see ServiceType
         */
        public native ServiceType getServiceType();

        /**
         * Gets the file size in bytes
         *
         * @return The file size in bytes
         */
        public native long getFileSize();

        /**
         * Gets the file name
         *
         * @return The file name
         */
        public native String getFileName();

        /**
         * Gets the thumbnail file type if available
         *
         * @return The thumbnail file type if available (in general the file type of the thumbnail).
         */
        public native MediaType getThumbnailType();

        /**
         * Gets the thumbnail size in bytes
         *
         * @return The thumbnail size in bytes
         */
        public native long getThumbnailSize();

        /**
         * Gets the MSRP transfer identity
         *
         * @return The MSRP transfer identity
         */
        public native String getNetworkId();

        /**
         * The opaque tag used as an identifier for the entire file transfer
         *
         * @return the loosely opaque tag.
         */
        public native String getOpaqueTag();

        /**
         * Gets the timeout state
         *
         * @return The timeout state
         *
         * @see TimeoutState
         */
        public native TimeoutState getTimeoutState();

        /**
         * Gets the transfer technology
         *
         * @return The transfer technology
         *
         * @see com.dortatra.wcl.FileTransferInfo.Tech
         */
        public native Tech getTech();

        /**
         * Gets the transferred disposition state such as sent, failed, delivered or displayed
         *
         * @return The disposition state
         *
         * @see com.dortatra.wcl.FileTransferInfo.DispositionState
         */
        public native DispositionState getDispositionState();

        /**
         * Gets the timestamp for the disposition state
         *
         * @return The timestamp for the disposition state
         *
         * @see com.dortatra.wcl.FileTransferInfo.DispositionState
         */
        public native Date getDispositionStateTimestamp();

        /**
         * Gets the creation timestamp of the file transfer.
         *
         * @return The creation timestamp of the file transfer
         */
        public native Date getTimestamp();

        /**
         * Gets the history timestamp of the file transfer.
         *
         * @return The history timestamp of the file transfer
         */
        public native Date getHistoryTimestamp();

        /**
         * Gets the file path.
         *
         * @return The path to the file to transfer.
         *
         * @see FileStorePath
         */
        public native FileStorePath getFilePath();

        /**
         * Gets the thumbnail path.
         *
         * @return The thumbnail path.
         *
         * @see FileStorePath
         */
        public native FileStorePath getThumbnailPath();

        /**
         * Gets the special flags of the file transfer
         * @return The special flags of the file transfer
         */
        public native int getSpecialFlags();

        /**
         * Return the WCL filters bitmask applied to the file transfer
         * @return a bit mask of {@link FileTransferInfo.FiltersMask}.
         */
        public native int getFilters();

        /**
         * Sets the id of the bundle file the file transfer is part of.
         *
         * @param bundleId the id of the bundle file the file transfer is part of.
         */
        public native void setBundleId(int bundleId);

        /**
         * Sets the position of the file transfer in the bundle file.
         *
         * @param bundlePosition the position of the file transfer in the bundle file
         */
        public native void setBundlePosition(int bundlePosition);

        /**
         * Sets whether the file transfer was sent or received
         *
         * @param isIncoming
         */
        public native void setIncoming(boolean isIncoming);

        /**
         * Sets the state of the file transfer
         *
         * @param state
         *
         * @see com.dortatra.wcl.FileTransferInfo.State
         */
        public native void setState(State state);

        @SuppressWarnings("JniMissingFunction")
        public native void setStateReason(int reason);

        /**
         * Sets the metadata corresponding to this file type
         *
         * @param metaData
         */
        public native void setMetaData(HashMap<MetaDataType, String> metaData);

        /**
         * Sets the senders URI
         *
         * @param from
         */
        public native void setFrom(URI from);

        /**
         * Sets the URI of the conversation corresponding with this FileTransferInfo
         *
         * @param peer
         */
        public native void setPeer(URI peer);

        /**
         * Sets the dispositionStates timestamp
         *
         * @param timestamp
         */
        public native void setDispositionStateTimestamp(Date timestamp);

        /**
         * Sets the dispositionState
         *
         * @param dispositionState
         */
        public native void setDispositionState(DispositionState dispositionState);

        /**
         * Sets the Creation timestamp of this FileTransferInfo object
         *
         * @param timestamp
         */
        public native void setTimestamp(Date timestamp);

        /**
         * Sets the History timestamp of this FileTransferInfo object
         *
         * @param timestamp
         */
        public native void setHistoryTimestamp(Date timestamp);

        /**
         * Sets the type of the service this FileTransferInfo belongs to
         *
         * @param serviceType
         */
        public native void setServiceType(ServiceType serviceType);

        /**
         * Sets the file path
         *
         * @param filepath
         *
         * @see FileStorePath
         */
        public native void setFilePath(FileStorePath filepath);

        /**
         * Sets the filesize
         *
         * @param filesize
         */
        public native void setFileSize(long filesize);

        /**
         * Sets the file type
         *
         * @param type
         */
        public native void setFileType(MediaType type);

        /**
         * Sets the thumbnail path
         *
         * @param filepath
         *
         * @see FileStorePath
         */
        public native void setThumbnailPath(FileStorePath filepath);

        /**
         * Sets the thumbnail type
         *
         * @param thumbnailType
         */
        public native void setThumbnailType(MediaType thumbnailType);

        /**
         * Sets the thumbnail size
         *
         * @param thumbnailSize
         */
        public native void setThumbnailSize(long thumbnailSize);

        /**
         * Sets the timeout state
         *
         * @param timeoutState
         *
         * @see TimeoutState
         */
        public native void setTimeoutState(TimeoutState timeoutState);

        /**
         * Sets the transfer technology
         *
         * @param tech
         */
        public native void setTech(Tech tech);

        /**
         * Sets the network ID
         *
         * @param id
         */
        public native void setNetworkId(String id);

        /**
         * Sets the opaque tag used as an identifier for the file transfer.
         *
         * @param opaqueTag the loosely opaque tag.
         */
        public native void setOpaqueTag(String opaqueTag);

        /**
         * Sets the displayed state of the FT
         *
         * @param displayed
         */
        public native void setDisplayed(boolean displayed);

        /**
         * Sets the special flags of the file transfer
         * @param specialFlags The special flags
         */
        public native void setSpecialFlags(int specialFlags);

        /**
         * set onto the file transfer the WCL filters bitmask.
         * @param filters a bit mask of {@link FileTransferInfo.FiltersMask}.
         */
        public native void setFilters(int filters);

        /**
         * Both hooks are native; the builder's state lives only on the native side.
         */
        @Override
        protected native long jniCtor();

        @Override
        protected native void jniDtor(long ctorOffset);
    }
}
