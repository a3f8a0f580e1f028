/* Stand-in for the maker's outside library com.fenvetro.tos.qdext: display formats for doubles. */
package com.fenvetro.tos.qdext;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum DoubleFormat {
    /** Plain decimal with no exponent and no trailing zeros: 6125.0 gives "6125", 110.015625 stays as is. */
    PRICE(-1),
    STRIKE(-1),
    /** Exactly three decimals, rounded half up: 6125.5 gives "6125.500". */
    DOUBLE3(3);

    private final int decimals; // -1: as many as needed

    DoubleFormat(int decimals) {
        this.decimals = decimals;
    }

    public String format(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return String.valueOf(value);
        BigDecimal d = BigDecimal.valueOf(value);
        return (decimals < 0 ? d.stripTrailingZeros() : d.setScale(decimals, RoundingMode.HALF_UP)).toPlainString();
    }
}
