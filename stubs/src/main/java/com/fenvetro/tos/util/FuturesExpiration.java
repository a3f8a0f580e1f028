/* Stand-in for the maker's outside library com.fenvetro.tos.util: year and month of a futures contract. */
package com.fenvetro.tos.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A futures contract month: full year plus 0-based month. The expiration string is the month code
 * plus a two-digit year ("H25"), the same form as SpanParserBase.getContractStringDate.
 */
public class FuturesExpiration {
    private static final String MONTH_CODES = "FGHJKMNQUVXZ";
    /** Optional "/", product, month code, one- or two-digit year, optional ":namespace" ("/ESH25:XCME", "ESZ0"). */
    private static final Pattern FUTURES = Pattern.compile("/?[A-Z0-9]+([FGHJKMNQUVXZ])(\\d{1,2})(:.+)?");
    /** Ids count months from January 2000 (the first year of a two-digit "20yy" code) and start at 2. */
    private static final int BASE_YEAR = 2000;
    private static final int FIRST_ID = 2; // 0 and 1 are SpanRange's wildcard ids
    private static final FuturesExpiration INVALID = new FuturesExpiration(-1, -1);

    private final int year;
    private final int month;

    private FuturesExpiration(int year, int month) {
        this.year = year;
        this.month = month;
    }

    /**
     * Parses the contract month of a futures symbol or futures option root. A one-digit year is read
     * in the current decade. A symbol that does not parse gives an instance whose expiration string is "".
     */
    public static FuturesExpiration fromFutures(String futuresSymbol) {
        Matcher m = futuresSymbol == null ? null : FUTURES.matcher(futuresSymbol);
        if (m == null || !m.matches())
            return INVALID;
        int year = Integer.parseInt(m.group(2));
        if (m.group(2).length() == 1) {
            int now = Instant.ofEpochMilli(TradingTime.getMillis()).atZone(ZoneOffset.UTC).getYear();
            year += now / 10 * 10;
        } else {
            year += BASE_YEAR;
        }
        return new FuturesExpiration(year, MONTH_CODES.indexOf(m.group(1).charAt(0)));
    }

    /** Parses "H25" (month code and two-digit year 20yy); throws NumberFormatException on other text. */
    public static FuturesExpiration fromExpirationString(String code) {
        int month = code == null || code.length() != 3 ? -1 : MONTH_CODES.indexOf(code.charAt(0));
        if (month < 0 || !Character.isDigit(code.charAt(1)) || !Character.isDigit(code.charAt(2)))
            throw new NumberFormatException("not a futures expiration: " + code);
        return new FuturesExpiration(BASE_YEAR + Integer.parseInt(code.substring(1)), month);
    }

    public static FuturesExpiration fromYearAndMonth(int year, int month0) {
        if (month0 < 0 || month0 > 11)
            throw new IllegalArgumentException("month out of range: " + month0);
        return new FuturesExpiration(year, month0);
    }

    /** Inverse of {@link #encode()}. */
    public static FuturesExpiration decode(int yearMonthId) {
        int months = yearMonthId - FIRST_ID;
        return new FuturesExpiration(BASE_YEAR + Math.floorDiv(months, 12), Math.floorMod(months, 12));
    }

    public static char getMonthCode(int month0) {
        return MONTH_CODES.charAt(month0);
    }

    /** Year-month id: consecutive months differ by 1 (Dec to Jan too); January 2000 is 2. */
    public int encode() {
        if (month < 0 || year < BASE_YEAR)
            throw new IllegalStateException("no year-month id for " + year + "/" + month);
        return (year - BASE_YEAR) * 12 + month + FIRST_ID;
    }

    /** Month code plus two-digit year, for example "H25"; "" for a symbol that did not parse. */
    public String toExpirationString() {
        return month < 0 ? "" : getMonthCode(month) + String.format("%02d", year % 100);
    }

    public int getYear() {
        return year;
    }

    /** 0-based month, as in Calendar.MONTH. */
    public int getMonth() {
        return month;
    }
}
