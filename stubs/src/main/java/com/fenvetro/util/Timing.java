/* Stand-in for the maker's outside library com.fenvetro.util: calendar days of a time zone. */
package com.fenvetro.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

/**
 * Calendar days in one zone. A day id is the count of days from 1970-01-01, so ids are consecutive,
 * one per calendar day and the same in every zone; 0 (1970-01-01) is never a live expiration.
 */
public class Timing {

    public static final Timing GMT = new Timing(ZoneId.of("GMT"));
    public static final Timing CST = new Timing(ZoneId.of("America/Chicago"));
    public static final Timing LOCAL = new Timing(ZoneId.systemDefault());

    private final ZoneId zone;

    private Timing(ZoneId zone) {
        this.zone = zone;
    }

    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(zone);
    }

    public Day getById(int dayId) {
        return new Day(LocalDate.ofEpochDay(dayId));
    }

    public Day getByTime(long time) {
        return new Day(Instant.ofEpochMilli(time).atZone(zone).toLocalDate());
    }

    public Day today() {
        return getByTime(System.currentTimeMillis());
    }

    private long startOf(LocalDate date) {
        return date.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    public class Day {
        public final int day_id;
        public final long day_start;
        public final long year_start;
        public final long year_end;
        private final LocalDate date;

        private Day(LocalDate date) {
            this.date = date;
            day_id = (int) date.toEpochDay();
            day_start = startOf(date);
            year_start = startOf(date.withDayOfYear(1));
            year_end = startOf(date.withDayOfYear(1).plusYears(1));
        }

        /** ISO day of week: Monday 1 ... Friday 5, Saturday 6, Sunday 7. */
        public int dayOfWeekNumber() {
            return date.getDayOfWeek().getValue();
        }

        public int yearNumber() {
            return date.getYear();
        }
    }
}
