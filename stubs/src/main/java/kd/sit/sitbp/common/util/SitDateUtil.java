// Stand-in for the sibling module's date helpers.
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class SitDateUtil {
    private static Calendar day(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(SITDateTimeUtils.getDayDate(d));
        return c;
    }

    public static Date firstDayOfMonth(Date d) {
        Calendar c = day(d);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date lastDateOfMonth(Date d) {
        Calendar c = day(d);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** [s1,e1] and [s2,e2] overlap; a null start or end is open. */
    public static boolean isDateRangeOverlap(Date s1, Date e1, Date s2, Date e2) {
        return (s1 == null || e2 == null || !s1.after(e2)) && (s2 == null || e1 == null || !s2.after(e1));
    }

    /** yyyyMM; 0 for null. */
    public static int toYearMonth(Date d) {
        return toYearMonthDay(d) / 100;
    }

    /** yyyyMMdd; 0 for null. */
    public static int toYearMonthDay(Date d) {
        if (d == null) {
            return 0;
        }
        Calendar c = day(d);
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }
}
