/* Stand-in for the maker's outside library com.fenvetro.tos.util: trading periods of symbols. */
package com.fenvetro.tos.util;

import java.time.LocalDate;
import java.time.ZoneOffset;

public class SymbolTimes {

    /** Half-open time window [start, end) in epoch millis. */
    public static class Period {
        public long start;
        public long end;

        public Period(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * The contract month of a futures symbol, from its first day 00:00 GMT to the first day of the
     * next month; null when the symbol is not a futures symbol.
     */
    public static Period getContractPeriod(String futuresSymbol) {
        if (!SymbolUtil.isFuturesSymbol(futuresSymbol))
            return null;
        FuturesExpiration expiration = FuturesExpiration.fromFutures(futuresSymbol);
        LocalDate first = LocalDate.of(expiration.getYear(), expiration.getMonth() + 1, 1);
        return new Period(first.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            first.plusMonths(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
    }
}
