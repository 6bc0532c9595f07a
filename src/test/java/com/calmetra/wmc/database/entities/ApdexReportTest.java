package com.calmetra.wmc.database.entities;

import android.os.Parcel;

import com.dortatra.wcl.ReportDefinitions.ReportKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Deliveries measured during a call are reported under their in-call keys, and a report survives
 * the trip to the report service.
 */
@RunWith(RobolectricTestRunner.class)
public class ApdexReportTest {

    @Test
    public void inCallDeliveriesUseTheirOwnKeys() {
        Date now = new Date();
        assertEquals(ReportKey.RKEY_UX_APDEX_5_CHAT_DELIVERED_IN_CALL,
                new ApdexReport("1", ReportKey.RKEY_UX_APDEX_4_CHAT_DELIVERED, now, null, true).getFinalEventKey());
        assertEquals(ReportKey.RKEY_UX_APDEX_4_CHAT_DELIVERED,
                new ApdexReport("1", ReportKey.RKEY_UX_APDEX_4_CHAT_DELIVERED, now, null, false).getFinalEventKey());
        assertEquals(ReportKey.RKEY_UX_APDEX_9_FT_DELIVERED_IN_CALL_SIZES,
                new ApdexReport("1", ReportKey.RKEY_UX_APDEX_8_FT_DELIVERED_SIZES, now, null, true, "100").getFinalEventKey());
        assertEquals(ReportKey.RKEY_UX_APDEX_20_GRCH_CREATE,
                new ApdexReport("1", ReportKey.RKEY_UX_APDEX_20_GRCH_CREATE, now, null, true).getFinalEventKey());
    }

    @Test
    public void parcelKeepsEveryFieldAndAMissingEnd() {
        ApdexReport report = new ApdexReport("42", ReportKey.RKEY_UX_APDEX_6_SMS_DELIVERED, new Date(1000L), null, true, "x");
        Parcel parcel = Parcel.obtain();
        report.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ApdexReport read = ApdexReport.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("42", read.getEventId());
        assertEquals(ReportKey.RKEY_UX_APDEX_6_SMS_DELIVERED, read.getEventKey());
        assertEquals(1000L, read.getStartTime().getTime());
        assertNull(read.getEndTime());
        assertTrue(read.isInCall());
        assertEquals("x", read.getExtra());
    }
}
