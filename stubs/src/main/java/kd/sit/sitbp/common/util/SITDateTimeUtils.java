// Stand-in for the sibling module's date-time helpers.
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class SITDateTimeUtils {
    /** The date at 00:00:00.000; null stays null. */
    public static Date getDayDate(Date d) {
        if (d == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
