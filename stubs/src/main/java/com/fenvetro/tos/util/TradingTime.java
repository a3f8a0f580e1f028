/* Stand-in for the maker's outside library com.fenvetro.tos.util: the trading clock. */
package com.fenvetro.tos.util;

public class TradingTime {

    /** Current trading time in epoch millis; here the system clock. */
    public static long getMillis() {
        return System.currentTimeMillis();
    }
}
