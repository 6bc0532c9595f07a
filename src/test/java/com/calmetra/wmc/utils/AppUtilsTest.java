package com.calmetra.wmc.utils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules the chats and plug-ins rest on: version order, day separators, file size limits, badge
 * levels and the links inside plug-in messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void versionsCompareByNumberNotByText() {
        assertTrue(AppUtils.compareVersions("1.9", "1.10") < 0);
        assertEquals(0, AppUtils.compareVersions("2.0", "2.0.0"));
        assertTrue(AppUtils.compareVersions("3.1", "3.0.9") > 0);
    }

    @Test
    public void compareCountsCalendarDays() {
        Calendar c = Calendar.getInstance();
        c.set(2020, Calendar.MARCH, 10, 23, 50);
        Date late = c.getTime();
        c.set(2020, Calendar.MARCH, 11, 0, 10);
        Date nextMorning = c.getTime();
        c.set(2020, Calendar.MARCH, 11, 22, 0);
        Date sameDayEvening = c.getTime();

        assertEquals(-1, AppUtils.compare(late, nextMorning));
        assertEquals(0, AppUtils.compare(nextMorning, sameDayEvening));
    }

    @Test
    public void fileSizeIsEmptyAllowedBigOrTooBig() {
        // Without a configuration the warn size is 2560 KB and the maximum 5120 KB
        assertEquals(Values.FileSize.FILE_IS_EMPTY, AppUtils.checkFileSize(0, false));
        assertEquals(Values.FileSize.FILE_IS_ALLOWED, AppUtils.checkFileSize(2621440, false));
        assertEquals(Values.FileSize.FILE_IS_BIG, AppUtils.checkFileSize(2621441, false));
        assertEquals(Values.FileSize.FILE_IS_TOO_BIG, AppUtils.checkFileSize(5242881, false));
        assertEquals(3, AppUtils.checkFileSize(5242881L));
    }

    @Test
    public void contactsLevelIsTheHighestThresholdReached() {
        assertEquals(0, AppUtils.getLevelForContactsCount(14));
        assertEquals(15, AppUtils.getLevelForContactsCount(15));
        assertEquals(50, AppUtils.getLevelForContactsCount(69));
        assertEquals(100, AppUtils.getLevelForContactsCount(250));
    }

    @Test
    public void pluginMessageLinkSizeAndExtension() {
        String content = "Shared file https://files.example.org/docs/report.pdf (1.2 MB)";
        assertEquals("https://files.example.org/docs/report.pdf", AppUtils.extractLink(content));
        assertEquals("1.2MB", AppUtils.extractFileSize(content));
        assertEquals("pdf", AppUtils.extractFileExtension(content));
        assertNull(AppUtils.extractLink("no link here"));
        assertEquals("", AppUtils.extractFileExtension("no link here"));
    }
}
