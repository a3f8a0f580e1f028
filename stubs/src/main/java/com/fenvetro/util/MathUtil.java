/* Stand-in for the maker's outside library com.fenvetro.util: decimal rounding of parsed prices. */
package com.fenvetro.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtil {

    /** Decimals kept: 1/128 ticks (7 decimals) stay exact. */
    private static final int DECIMALS = 9;

    /**
     * Removes binary floating-point noise left by decimal arithmetic: 16.200000000000003 gives 16.2.
     */
    public static double roundDecimal(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return new BigDecimal(value).setScale(DECIMALS, RoundingMode.HALF_UP).doubleValue();
    }
}
