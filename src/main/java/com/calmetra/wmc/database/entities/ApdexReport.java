package com.calmetra.wmc.database.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortatra.wcl.ReportDefinitions;

import java.util.Date;

/**
 * One measured user experience event (Apdex): when it started and ended, whether it happened in
 * a call, and an optional value sent instead of the duration.
 */
public class ApdexReport implements Parcelable {

    private final int id;
    private final String eventId;
    private final ReportDefinitions.ReportKey eventKey;
    private final Date startTime;
    private final Date endTime;
    private final boolean inCall;
    private final String extra;

    public ApdexReport(String eventId, ReportDefinitions.ReportKey eventKey, Date startTime, Date endTime) {
        this(-1, eventId, eventKey, startTime, endTime, false, null);
    }

    public ApdexReport(String eventId, ReportDefinitions.ReportKey eventKey, Date startTime, Date endTime, String extra) {
        this(-1, eventId, eventKey, startTime, endTime, false, extra);
    }

    public ApdexReport(String eventId, ReportDefinitions.ReportKey eventKey, Date startTime, Date endTime, boolean inCall) {
        this(-1, eventId, eventKey, startTime, endTime, inCall, null);
    }

    public ApdexReport(String eventId, ReportDefinitions.ReportKey eventKey, Date startTime, Date endTime, boolean inCall, String extra) {
        this(-1, eventId, eventKey, startTime, endTime, inCall, extra);
    }

    public ApdexReport(int id, String eventId, ReportDefinitions.ReportKey eventKey, Date startTime, Date endTime, boolean inCall, String extra) {
        this.id = id;
        this.eventId = eventId;
        this.eventKey = eventKey;
        // A time not set (null) is kept as 0 ms, what the database adapter stores for it
        this.startTime = startTime != null ? startTime : new Date(0);
        this.endTime = endTime != null ? endTime : new Date(0);
        this.inCall = inCall;
        this.extra = extra;
    }

    public int getId() {
        return id;
    }

    public String getEventId() {
        return eventId;
    }

    public ReportDefinitions.ReportKey getEventKey() {
        return eventKey;
    }

    /**
     * The key the event is reported under: deliveries that happened during a call have keys of
     * their own.
     */
    public ReportDefinitions.ReportKey getFinalEventKey() {
        if (!inCall) {
            return eventKey;
        }
        switch (eventKey) {
            case RKEY_UX_APDEX_4_CHAT_DELIVERED:
                return ReportDefinitions.ReportKey.RKEY_UX_APDEX_5_CHAT_DELIVERED_IN_CALL;
            case RKEY_UX_APDEX_6_SMS_DELIVERED:
                return ReportDefinitions.ReportKey.RKEY_UX_APDEX_7_SMS_DELIVERED_IN_CALL;
            case RKEY_UX_APDEX_8_FT_DELIVERED:
                return ReportDefinitions.ReportKey.RKEY_UX_APDEX_9_FT_DELIVERED_IN_CALL;
            case RKEY_UX_APDEX_8_FT_DELIVERED_SIZES:
                return ReportDefinitions.ReportKey.RKEY_UX_APDEX_9_FT_DELIVERED_IN_CALL_SIZES;
            default:
                return eventKey;
        }
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public boolean isInCall() {
        return inCall;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "ApdexReport{id=" + id + ", eventId=" + eventId + ", key=" + eventKey + ", start="
                + (startTime != null ? startTime.getTime() : null) + ", end=" + (endTime != null ? endTime.getTime() : null)
                + ", inCall=" + inCall + ", extra=" + extra + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(eventId);
        dest.writeString(eventKey != null ? eventKey.name() : null);
        dest.writeLong(startTime != null ? startTime.getTime() : -1L);
        dest.writeLong(endTime != null ? endTime.getTime() : -1L);
        dest.writeInt(inCall ? 1 : 0);
        dest.writeString(extra);
    }

    public static final Creator<ApdexReport> CREATOR = new Creator<ApdexReport>() {
        @Override
        public ApdexReport createFromParcel(Parcel in) {
            int id = in.readInt();
            String eventId = in.readString();
            String key = in.readString();
            long start = in.readLong();
            long end = in.readLong();
            boolean inCall = in.readInt() == 1;
            String extra = in.readString();
            return new ApdexReport(id, eventId, key != null ? ReportDefinitions.ReportKey.valueOf(key) : null,
                    start != -1L ? new Date(start) : null, end != -1L ? new Date(end) : null, inCall, extra);
        }

        @Override
        public ApdexReport[] newArray(int size) {
            return new ApdexReport[size];
        }
    };
}
