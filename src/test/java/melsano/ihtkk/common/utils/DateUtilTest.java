/*
 * Checks DateUtil's period bounds, date arithmetic and text conversions. Dates are written
 * month/day/year without leading zeros, the form convertStringDate reads and getStringDate writes,
 * so every result is compared as plain text.
 */
package melsano.ihtkk.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class DateUtilTest {

    private static String day(Date date) {
        return DateUtil.getStringDate(date);
    }

    @Test
    public void quarterAndMonthBounds() {
        Date august = DateUtil.convertStringDate("8/20/2026");
        // August 20 falls in the third quarter, so the quarter runs from July 1 to September 30.
        assertEquals("7/1/2026", day(DateUtil.getFirstday(august, "Q")));
        assertEquals("9/30/2026", day(DateUtil.getLastday(august, "Q")));
        assertEquals("11/30/2026", day(DateUtil.getLastday(DateUtil.convertStringDate("11/15/2026"), "M")));
        // 2024 is a leap year, so February ends on the 29th.
        assertEquals("2/29/2024", day(DateUtil.getLastDateOfMonth(DateUtil.convertStringDate("2/10/2024"))));
        assertEquals("12/31/2026", day(DateUtil.getLastday(august, "Y")));
        // A period code the methods do not handle gives null instead of a date.
        assertNull(DateUtil.getFirstday(august, "W"));
        assertNull(DateUtil.getLastday(august, "W"));
    }

    @Test
    public void addsDaysMonthsQuartersAndYears() {
        Date endOfJanuary = DateUtil.convertStringDate("1/31/2026");
        assertEquals("2/1/2026", day(DateUtil.adds(endOfJanuary, 1, "D")));
        // One month after January 31 is clamped to the last day of February 2026, the 28th. One
        // quarter lands on April 30 the same way.
        assertEquals("2/28/2026", day(DateUtil.adds(endOfJanuary, 1, "M")));
        assertEquals("4/30/2026", day(DateUtil.adds(endOfJanuary, 1, "Q")));
        assertEquals("1/31/2027", day(DateUtil.adds(endOfJanuary, 1, "Y")));
    }

    @Test
    public void formatsAndParses() {
        Date date = DateUtil.intMonthDayYearToDate(3, 5, 2026);
        assertEquals("3/5/2026", DateUtil.getStringDate(date));
        // Formatting, parsing and formatting again must reproduce the same text.
        assertEquals(DateUtil.getStringDate(date), DateUtil.getStringDate(DateUtil.convertStringDate(DateUtil.getStringDate(date))));
        assertEquals("March 5, 2026", DateUtil.getLongStringDate(date));
        // The SQL text uses day/month order with leading zeros, so March 5 becomes 05/03/2026.
        assertEquals("To_date('05/03/2026', 'DD/MM/YYYY')", DateUtil.getSqlText(date));
    }
}
