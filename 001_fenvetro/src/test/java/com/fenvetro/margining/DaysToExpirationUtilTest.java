/*
 * Checks DaysToExpirationUtil against one fixed CST day: the moment it uses as expiration, the
 * days left before it with their half-hour floor, and the zero results for day id 0.
 */
package com.fenvetro.margining;

import com.fenvetro.util.Timing;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DaysToExpirationUtilTest {

    private static final int DAY_ID = 20000; // 2024-10-04
    /**
     * 8:30 as minutes after midnight times 60000 millis, added to the CST start of DAY_ID.
     */
    private static final long EXPIRATION = Timing.CST.getById(DAY_ID).day_start + (8 * 60 + 30) * 60 * 1000L;

    @Test
    void daysLeftAreFlooredAtHalfAnHour() {
        long twelveHoursBefore = EXPIRATION - 12 * 3600 * 1000L;
        // Twelve hours before expiration is exactly half a day.
        assertEquals(0.5, DaysToExpirationUtil.calculateDaysToExpirationMillisByDay(DAY_ID, false, true, twelveHoursBefore), 1e-12);
        // One second past expiration still gives 1/48 of a day, the half-hour floor.
        assertEquals(1 / 48.0, DaysToExpirationUtil.calculateDaysToExpirationMillisByDay(DAY_ID, false, false, EXPIRATION + 1000), 1e-12);
    }

    @Test
    void expirationRules() {
        // Day id 0 gives 0 for both the expiration and the days left.
        assertEquals(0, DaysToExpirationUtil.calculateExpirationForMath(0, true, false));
        assertEquals(0.0, DaysToExpirationUtil.calculateDaysToExpirationMillisByDay(0, false, false, EXPIRATION));
        // PM-settled non-futures options: 15:15 of the expiration day, in CST.
        assertEquals(Timing.CST.getById(DAY_ID).day_start + (15 * 60 + 15) * 60 * 1000L,
            DaysToExpirationUtil.calculateExpirationForMath(DAY_ID, true, false));
        // With the third argument true, the same day gives 8:30 rather than 15:15.
        assertEquals(EXPIRATION, DaysToExpirationUtil.calculateExpirationForMath(DAY_ID, true, true));
    }
}
