package com.calmetra.wmc.database.entities;


import com.dortatra.wcl.ReportDefinitions.ReportKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;

/**
 * Deliveries measured during a call are reported under their in-call keys.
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
}
