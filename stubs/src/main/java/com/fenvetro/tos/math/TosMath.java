/* Stand-in for the maker's outside library com.fenvetro.tos.math: epsilon comparisons of doubles. */
package com.fenvetro.tos.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Comparisons with an absolute epsilon of 1e-9, far below the smallest strike step (0.00005).
 * NaN is neither zero, positive nor negative, and equals nothing.
 */
public final class TosMath {
    public static final double EPSILON = 1e-9;

    private TosMath() {
    }

    public static boolean isZero(double x) {
        return Math.abs(x) <= EPSILON;
    }

    public static boolean isPositive(double x) {
        return x > EPSILON;
    }

    public static boolean isNegative(double x) {
        return x < -EPSILON;
    }

    public static boolean equals(double a, double b) {
        return a == b || Math.abs(a - b) <= EPSILON;
    }

    /**
     * Returns exactly -1, 0 or 1; NaN sorts above every number, as in Double.compare.
     */
    public static int compare(double a, double b) {
        int c = Double.compare(a, b);
        return c == 0 || equals(a, b) ? 0 : c < 0 ? -1 : 1;
    }

    /**
     * True when one value is positive and the other negative; zero has no sign.
     */
    public static boolean haveDifferentSigns(double a, double b) {
        return isPositive(a) && isNegative(b) || isNegative(a) && isPositive(b);
    }

    /**
     * Rounds the decimal form of the value to the given decimals, halves away from zero (2.25 gives 2.3,
     * -2.25 gives -2.3), so gains and losses round symmetrically. NaN and infinities pass through.
     */
    public static double round(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
