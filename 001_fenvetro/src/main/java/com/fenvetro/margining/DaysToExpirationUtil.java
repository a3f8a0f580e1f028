/*
 * Converts an expiration day id into a millisecond timestamp, then into fractional days left from
 * a given current time; the by-day method simply chains the two, and a day id or timestamp of 0
 * yields 0 rather than a computed value.
 */
package com.fenvetro.margining;

import com.fenvetro.util.Timing;

public class DaysToExpirationUtil {

    public static long calculateExpirationForMath(int expiration_day_id, boolean isPmSettled, boolean isFuturesOptions) {
        if (expiration_day_id == 0)
            return 0;

        // 8:30 of the expiration day, or 15:15 of it for PM-settled non-futures options
        long offset_in_millis = (isPmSettled && !isFuturesOptions ? 15 * 60 + 15 : 8 * 60 + 30) * 60 * 1000L;
        return Timing.CST.getById(expiration_day_id).day_start + offset_in_millis;
    }

    public static double calculateDaysToExpirationMillisByTime(long expiration, long currentTime) {
        if (expiration == 0)
            return 0;

        // The gap is clamped to at least 30 minutes, so an expired or imminent expiration gives
        // 1800000 / 86400000 ≈ 0.0208 days, never zero or negative; 36 hours ahead gives 1.5.
        double diff = Math.max(expiration - currentTime, 30 * 60 * 1000);
        return diff / (24 * 60 * 60 * 1000);
    }

    public static double calculateDaysToExpirationMillisByDay(int expiration_day_id, boolean isPmSettled, boolean isFuturesOptions, long currentTime) {
        long expiration = calculateExpirationForMath(expiration_day_id, isPmSettled, isFuturesOptions);
        return calculateDaysToExpirationMillisByTime(expiration, currentTime);
    }
}
