package com.fenvetro.margining.kit.span;

import com.fenvetro.io.IOUtil;
import com.fenvetro.tos.util.FuturesExpiration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Range of futures year-month ids, inclusive at both ends. Id 0 stands for an open start and id 1
 * for an open end. equals compares both ids, but compareTo looks only at the start.
 */
public class SpanRange implements Serializable, Comparable<SpanRange> {
    public static final transient Date WILDCARD_START = new Date(0);
    public static final transient Date WILDCARD_END = new Date(Long.MAX_VALUE);
    public static final transient String DEFAULT_TIMEZONE = "America/Chicago";

    public static final transient String WILDCARD = "*";
    public static final transient SpanRange WILDCARD_RANGE = new SpanRange(WILDCARD, WILDCARD);

    public static final transient int WILDCARD_START_YM_ID = 0;
    public static final transient int WILDCARD_END_YM_ID = 1;

    public static final transient int YEAR_BASE = 2010;

    private static final transient long serialVersionUID = -9125538358818228439L;

    // ---------------------- instance variables ----------------------

    /**
     * Start year-month id of this span range.
     */
    private transient int startYearMonthId;

    /**
     * End year-month id of this span range.
     */
    private transient int endYearMonthId;

    // ---------------------- properties ----------------------

    /**
     * Returns start year-month id of this span range.
     * @return start year-month id of this span range.
     */
    public int getStartYearMonthId() {
        return startYearMonthId;
    }

    public int getEndYearMonthId() {
        return endYearMonthId;
    }

    // ---------------------- construction and modification ----------------------

    /**
     * Creates an empty span range to be filled by deserialization.
     */
    @Deprecated
    public SpanRange() {}

    /**
     * Creates span range with the specified year ids
     * @param startYearMonthId
     * @param endYearMonthId
     */
    public SpanRange(int startYearMonthId, int endYearMonthId) {
        // verify() is the only check. Any two ints pass unless the end is a real id below the
        // start.
        this.startYearMonthId = startYearMonthId;
        this.endYearMonthId = endYearMonthId;
        verify();
    }

    /**
     * Parses a SpanRange based the parsable string representing the start and end dates.
     *
     * @param futuresStart the String to parse the start date from
     * @param futuresEnd the String to parse the end date from
     */
    public SpanRange(String futuresStart, String futuresEnd) {
        // Only the exact string "*" is a wildcard. A null argument throws NullPointerException
        // from equals.
        if (futuresStart.equals(WILDCARD))
            startYearMonthId = WILDCARD_START_YM_ID;
        else
            startYearMonthId = FuturesExpiration.fromExpirationString(futuresStart).encode();

        if (futuresEnd.equals(WILDCARD))
            endYearMonthId = WILDCARD_END_YM_ID;
        else
            endYearMonthId = FuturesExpiration.fromExpirationString(futuresEnd).encode();

        verify();
    }

    /**
     * Creates span range with the specified dates
     * @param start
     * @param end
     */
    @Deprecated
    public SpanRange(Date start, Date end) {
        startYearMonthId = getStartDayId(start);
        endYearMonthId = getEndDayId(end);
        verify();
    }

    private void verify() {
        // A wildcard end never fails this check. A wildcard start (0) passes against any real end
        // id that is not negative.
        if (endYearMonthId != WILDCARD_END_YM_ID && startYearMonthId > endYearMonthId)
            throw new IllegalArgumentException("end is before start");
    }

    // ---------------------- queries ----------------------

    /**
     * Returns start date of this span range.
     * @return start date of this span range.
     */
    @Deprecated
    public Date getStartDate() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone( DEFAULT_TIMEZONE ));
        if (isWildcardStart())
            return WILDCARD_START;

        // FuturesExpiration months are put straight into Calendar.MONTH, matching getStartDayId,
        // which builds ids from Calendar.get(MONTH).
        FuturesExpiration expiration = FuturesExpiration.decode(startYearMonthId);
        c.set(Calendar.YEAR, expiration.getYear());
        c.set(Calendar.MONTH, expiration.getMonth());
        // The result is the first day of the start month at midnight Chicago time.
        return roundCalendar(c).getTime();
    }

    /**
     * Returns end date of this span range.
     * @return end date of this span range.
     */
    @Deprecated
    public Date getEndDate() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone( DEFAULT_TIMEZONE ));
        if (isWildcardEnd())
            return WILDCARD_END;

        FuturesExpiration expiration = FuturesExpiration.decode(endYearMonthId);
        c.set(Calendar.YEAR, expiration.getYear());
        c.set(Calendar.MONTH, expiration.getMonth());
        return roundCalendar(c).getTime();
    }

    /**
     * Returns start day id based on the specified span range start date.
     * @param date start date of span range.
     * @return start day id based on the specified span range start date.
     */
    @Deprecated
    public static int getStartDayId(Date date) {
        // Only a Date equal to new Date(0) maps to the open start. Every other date keeps only its
        // year and month.
        if (date.equals(WILDCARD_START))
            return WILDCARD_START_YM_ID;

        // Year and month are taken in Chicago time. For example, 2015-03-01T03:00Z is 2015-02-28
        // 21:00 CST, so it yields a February id.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone( DEFAULT_TIMEZONE ));
        c.setTime(date);

        return FuturesExpiration.fromYearAndMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH)).encode();
    }

    /**
     * Returns end day id based on the specified span range end date.
     * @param date end date of span range.
     * @return end day id based on the specified span range end date.
     */
    @Deprecated
    public static int getEndDayId(Date date) {
        // Only a Date equal to new Date(Long.MAX_VALUE) maps to the open end.
        if (date.equals(WILDCARD_END))
            return WILDCARD_END_YM_ID;

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone( DEFAULT_TIMEZONE ));
        c.setTime(date);

        return FuturesExpiration.fromYearAndMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH)).encode();
    }

    /**
     * Returns the contract date string based on the specified date.
     * @param date contract date in span range.
     * @return the contract date string based on the specified date.
     */
    @Deprecated
    public static String getContractDate(Date date) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone( DEFAULT_TIMEZONE ));
        c.setTime(date);
        return FuturesExpiration.fromYearAndMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH)).toExpirationString();
    }

    /**
     * Resets the insignificant fields (day of month and time of day) to their minimum.
     */

    @Deprecated
    private static Calendar roundCalendar(Calendar c) {
        // These fields are set after YEAR and MONTH. Calendar recomputes the instant lazily in
        // getTime(), so the order of the set calls does not change the result.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
        return c;
    }

    /**
     * Returns <code>if it cover wildcard start date</code>.
     * @return <code>if it cover wildcard start date</code>.
     */
    public boolean isWildcardStart() {
        return startYearMonthId == WILDCARD_START_YM_ID;
    }

    /**
     * Returns <code>if it cover wildcard end date</code>.
     * @return <code>if it cover wildcard end date</code>.
     */
    public boolean isWildcardEnd() {
        return endYearMonthId == WILDCARD_END_YM_ID;
    }

    /**
     * Returns whether specified span range intersects with this span range.
     * @param range
     * @return whether specified span range intersects with this span range.
     */
    public boolean intersects(SpanRange range) {
        // The wildcard end id 1 would otherwise compare as the small number 1. getComparableEnd
        // maps it to Integer.MAX_VALUE so an open end lies beyond every real id.
        return startYearMonthId <= getComparableEnd(range.endYearMonthId)
                && getComparableEnd(endYearMonthId) >= range.startYearMonthId;
    }

    /**
     * Returns <code>true</code> if specified span range is within current span range.
     * @param range the spanrange object.
     * @return <code>true</code> if specified span range is within current span range.
     */
    public boolean includes(SpanRange range) {
        // Both ends are inclusive, so a range includes itself.
        return startYearMonthId <= range.startYearMonthId
                && getComparableEnd(range.endYearMonthId) <= getComparableEnd(endYearMonthId);
    }

    /**
     * Returns whether specified contract day is within current span range.
     * @param contractDate contract date.
     * @return whether specified contract day is within current span range.
     */
    public boolean includes(String contractDate) {
        int contractYearMonthId = FuturesExpiration.fromExpirationString(contractDate).encode();

        // Both wildcards are tested explicitly, so an open side accepts any parsed contract id.
        return (startYearMonthId == WILDCARD_START_YM_ID || startYearMonthId <= contractYearMonthId)
                && (endYearMonthId == WILDCARD_END_YM_ID || contractYearMonthId <= endYearMonthId);
    }

    /**
     * Compares span ranges: the full wildcard range goes first, others are ordered by start year-month id.
     * @param o
     * @return result of the comparison.
     */
    public int compareTo(SpanRange o) {
        // The full wildcard range sorts before everything else. A range with only a wildcard start
        // is ordered by its start id 0 like any other range.
        if (isWildcardStart() && isWildcardEnd()) {
            if (o.isWildcardStart() && o.isWildcardEnd())
                return 0;
            else
                return -1;
        }
        else if (o.isWildcardStart() && o.isWildcardEnd())
            return 1;
        // The end id is ignored. In a TreeMap, two ranges with the same start are therefore the
        // same key, and the later put replaces the earlier one.
        return startYearMonthId - o.startYearMonthId;
    }

    /**
     * Returns a SpanRange as a string.
     * @return a SpanRange as a string.
     */
    public String toString() {
        return "[" + startYearMonthId + ", " + endYearMonthId + "]";
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SpanRange)) return false;
        SpanRange spanRange = (SpanRange) o;
        return startYearMonthId == spanRange.startYearMonthId && endYearMonthId == spanRange.endYearMonthId;
    }

    public int hashCode() {
        return Objects.hash(startYearMonthId, endYearMonthId);
    }

    private static int getComparableEnd(int endYearMonthId) {
        // Used only on end ids. Start ids are compared as stored.
        return endYearMonthId == WILDCARD_END_YM_ID ? Integer.MAX_VALUE : endYearMonthId;
    }

    // ---------------------- serialization ----------------------

    public static void writeContents(ObjectOutputStream out, SpanRange self) throws IOException {
        // The wire format is the two ids as compact ints, start first. readContents reads them
        // back in the same order.
        IOUtil.writeCompactInt(out, self.startYearMonthId);
        IOUtil.writeCompactInt(out, self.endYearMonthId);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        writeContents(out, this);
    }

    public static void writeInline(ObjectOutputStream out, SpanRange self, boolean checkClass) throws IOException {
        // Only the two SpanRange ids are written, so inlining a subclass would drop its own state.
        if (checkClass && SpanRange.class != self.getClass())
            throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
        writeContents(out, self);
    }

    public static void readContents(ObjectInputStream in, SpanRange self) throws IOException, ClassNotFoundException {
        // The ids are stored as read, without going through verify().
        self.startYearMonthId = IOUtil.readCompactInt(in);
        self.endYearMonthId = IOUtil.readCompactInt(in);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readContents(in, this);
    }

    public static void readInline(ObjectInputStream in, SpanRange self) throws IOException, ClassNotFoundException {
        readContents(in, self);
    }

    private static long prepareFlags(SpanRange self) {
        long flags = 0L;
        return flags;
    }
}
