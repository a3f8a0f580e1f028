/*
 * Converts tier contract month strings and optional day codes into GMT millisecond bounds, and
 * compares doubles within a fixed tolerance. A tier start is midnight of the given day, or of the
 * first day of the month. A tier end is midnight after the last day the tier covers. All-zero
 * dates map to 0 for starts and Long.MAX_VALUE for ends, and an all-nines end date maps to a fixed
 * constant. The formatters are held per thread because SimpleDateFormat keeps mutable state
 * between calls.
 */
package com.fenvetro.margining;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Utility methods for expanded scenarios layout margining
 */
public class ExpandedLayoutUtil {
    /**
     * A wildcard character that substitutes any contract date.
     */
    public static final String WILDCARD_CONTRACT_DATE = "*";

    /**
     * Matches digit-only strings, and also the empty string, because * allows zero digits.
     */
    private static final Pattern INTEGER_STRING = Pattern.compile("^\\d*$");

    private static final String ZERO_DATE = "00000000";
    private static final String INFINITY_DATE = "99999999";
    private static final double EPSILON = 1e-5;

    // Fixed end time used for tiers that end at INFINITY_DATE instead of parsing that date.
    private static final long TIME_FOR_INFINITY_DATE = 32472133200000L;

    /**
     * Parsing "yyyyMM" in GMT gives midnight on the first day of that month.
     */
    private static final ThreadLocal<SimpleDateFormat> MONTH_FORMATTER = ThreadLocal.withInitial(() -> {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter;
    });

    private static final ThreadLocal<SimpleDateFormat> MONTH_DAY_FORMATTER = ThreadLocal.withInitial(() -> {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter;
    });

    /**
     * Returns true only when the difference is strictly below 1e-5, so 1.000004 and 1.0 compare
     * equal.
     */
    public static boolean compare(double value1, double value2) {
        return Math.abs(value1 - value2) < EPSILON;
    }

    /**
     * Null and any string holding a non-digit character, such as "*", become empty; empty and
     * digit-only strings pass through unchanged.
     */
    private static String adjustTierContractDayOrWeekCode(String tierContractDayOrWeekCode) {
        if (tierContractDayOrWeekCode == null) {
            return "";
        }
        if (tierContractDayOrWeekCode.length() > 0 && !INTEGER_STRING.matcher(tierContractDayOrWeekCode).matches()) {
            return "";
        } else {
            return tierContractDayOrWeekCode;
        }
    }

    public static long getMonthStartInMillis(String tierStartingContractMonthAsString, String tierStartingDayAsString) throws ParseException {
        String adjustedTierStartingDayAsString = adjustTierContractDayOrWeekCode(tierStartingDayAsString);
        long tierStartInMillis;
        // The concatenation is checked before any parsing, so month "000000" with day "00", or
        // "00000000" with no day, yields 0 instead of a parse failure.
        if (ZERO_DATE.equals(tierStartingContractMonthAsString + adjustedTierStartingDayAsString)) {
            tierStartInMillis = 0;
        } else if (adjustedTierStartingDayAsString.length() > 0 && Integer.parseInt(adjustedTierStartingDayAsString) > 0) {
            // Only a positive day code selects the full date; "0" or an empty code falls back to
            // the month start. A digit string too long for int makes parseInt throw
            // NumberFormatException.
            tierStartInMillis = MONTH_DAY_FORMATTER.get().parse(tierStartingContractMonthAsString + adjustedTierStartingDayAsString).getTime();
        } else {
            tierStartInMillis = MONTH_FORMATTER.get().parse(tierStartingContractMonthAsString).getTime();
        }
        return tierStartInMillis;
    }

    public static long getMonthEndInMillis(String tierEndingContractMonthAsString, String tierEndingDayAsString) throws ParseException {
        String adjustedTierEndingDayAsString = adjustTierContractDayOrWeekCode(tierEndingDayAsString);
        String fullDateString = tierEndingContractMonthAsString + adjustedTierEndingDayAsString;
        long tierEndInMillis;
        if (ZERO_DATE.equals(fullDateString)) {
            // An all-zero end date means the tier has no end.
            tierEndInMillis = Long.MAX_VALUE;
        } else if (INFINITY_DATE.equals(fullDateString)) {
            // The all-nines date is never parsed; this fixed value is used instead.
            tierEndInMillis = TIME_FOR_INFINITY_DATE;
        } else {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            if (adjustedTierEndingDayAsString.length() > 0 && Integer.parseInt(adjustedTierEndingDayAsString) > 0) {
                calendar.setTime(MONTH_DAY_FORMATTER.get().parse(tierEndingContractMonthAsString + adjustedTierEndingDayAsString));
            } else {
                // For a month-only end, adding one month and then subtracting one day gives the
                // month's last day, so "202402" becomes 2024-02-29.
                calendar.setTime(MONTH_FORMATTER.get().parse(tierEndingContractMonthAsString));
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            // Both branches then add one day, so "20240229" and "202402" both end at 2024-03-01
            // 00:00 GMT.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            tierEndInMillis = calendar.getTimeInMillis();
        }
        return tierEndInMillis;
    }
}
