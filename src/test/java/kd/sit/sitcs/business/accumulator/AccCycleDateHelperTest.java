/*
 * Checks AccCycleDateHelper.setCycleDate. Each case builds an AccumulatorInfo with a cycle type,
 * start month and start day, gets a base date from getBsedStrategyDate for one timestamp, and
 * compares the formatted cycle start and end. In every expected pair the end is the last second
 * before the next cycle would start.
 */
package kd.sit.sitcs.business.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.sdk.sit.itc.common.AccumulatorInfo;

/** Accumulation cycles around a base date: year, quarter, month and custom. */
class AccCycleDateHelperTest {

    private static String cycle(String periodType, String startMonth, int startDay, String base) throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        AccumulatorInfo acc = new AccumulatorInfo();
        acc.setPeriodType(periodType);
        acc.setStartMonth(startMonth);
        acc.setStartDay(startDay);
        // The start date is the same for every case, and only the custom case expects it back as
        // the cycle start.
        acc.setStartDate(fmt.parse("2026-03-01 00:00:00"));
        Date baseDate = AccCycleDateHelper.getBsedStrategyDate("1", fmt.parse(base), fmt.parse(base));
        AccCycleDateHelper.setCycleDate(acc, baseDate);
        return fmt.format(acc.getCycleStartDate()) + " ~ " + fmt.format(acc.getCycleEndDate());
    }

    @Test
    void aYearCycleStartingAfterTheBaseDateIsTakenFromTheYearBefore() throws Exception {
        // A start of month 4, day 6 lies after the March base date, so the cycle opens on that day
        // a year earlier and ends one second before it in the base year. With month 1, day 1 the
        // cycle is the calendar year.
        assertEquals("2025-04-06 00:00:00 ~ 2026-04-05 23:59:59", cycle("1", "4", 6, "2026-03-10 00:00:00"));
        assertEquals("2026-01-01 00:00:00 ~ 2026-12-31 23:59:59", cycle("1", "1", 1, "2026-11-01 00:00:00"));
    }

    @Test
    void aQuarterCycleIsMovedToTheQuarterHoldingTheBaseDate() throws Exception {
        assertEquals("2026-10-01 00:00:00 ~ 2026-12-31 23:59:59", cycle("2", "1", 1, "2026-11-15 00:00:00"));
        // Quarters that start in month 3 open in March, June, September and December. A January
        // base date therefore falls in the quarter that opened the previous December, which ends
        // on the last second of February.
        assertEquals("2025-12-01 00:00:00 ~ 2026-02-28 23:59:59", cycle("2", "3", 1, "2026-01-20 00:00:00"));
    }

    @Test
    void aMonthCycleClampsTheStartDayToTheMonthLength() throws Exception {
        // February has no 31st day. The cycle holding the February base date opens on January 31,
        // and the next one opens on February 28 after clamping, so this cycle ends on February 27.
        assertEquals("2026-01-31 00:00:00 ~ 2026-02-27 23:59:59", cycle("3", null, 31, "2026-02-10 00:00:00"));
    }

    @Test
    void aCustomCycleRunsFromTheStartDateTo2199() throws Exception {
        assertEquals("2026-03-01 00:00:00 ~ 2199-12-31 23:59:59", cycle("4", null, 0, "2026-11-01 00:00:00"));
    }
}
