/* Stand-in for the maker's outside library com.fenvetro.qd.util: a decimal number packed into an int. */
package com.fenvetro.qd.util;

/**
 * The int holds mantissa * 16 + power, the value being mantissa / 10^power with power 0..12.
 * The fewest decimals that give back the same double are used, so common values pack into small
 * ints; a value with too many digits for the mantissa is rounded to the nearest it can hold.
 * NaN, +Infinity and -Infinity take the codes with power 13, 14 and 15.
 */
public class Decimal {

    private static final int MAX_POWER = 12;
    private static final int NAN = 13, POSITIVE_INFINITY = 14, NEGATIVE_INFINITY = 15;
    private static final long MAX_MANTISSA = Integer.MAX_VALUE >> 4;

    public static int compose(double value) {
        if (Double.isNaN(value))
            return NAN;
        if (Double.isInfinite(value))
            return value > 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
        int best = Integer.MIN_VALUE;
        for (int power = 0; power <= MAX_POWER; power++) {
            double scaled = Math.rint(value * POWERS[power]);
            if (Math.abs(scaled) > MAX_MANTISSA)
                break;
            best = (int) scaled << 4 | power;
            if (scaled / POWERS[power] == value)
                return best;
        }
        if (best == Integer.MIN_VALUE)
            throw new IllegalArgumentException("value is too large for a decimal: " + value);
        return best;
    }

    public static double toDouble(int decimal) {
        int power = decimal & 15;
        switch (power) {
            case NAN:
                return Double.NaN;
            case POSITIVE_INFINITY:
                return Double.POSITIVE_INFINITY;
            case NEGATIVE_INFINITY:
                return Double.NEGATIVE_INFINITY;
            default:
                return (decimal >> 4) / POWERS[power];
        }
    }

    private static final double[] POWERS = new double[MAX_POWER + 1];

    static {
        POWERS[0] = 1;
        for (int i = 1; i < POWERS.length; i++)
            POWERS[i] = POWERS[i - 1] * 10;
    }
}
