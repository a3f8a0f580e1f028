/* Stand-in for the maker's outside library com.fenvetro.tos.util: underlyings with European-style options. */
package com.fenvetro.tos.util;

import java.util.Set;

public class EuropeanUnderlyings {

    /** Cash-settled index underlyings whose options can be exercised only at expiration. */
    private static final Set<String> UNDERLYINGS = Set.of("SPX", "XSP", "NDX", "RUT");

    public static boolean isEuropeanUnderlying(String underlyingSymbol) {
        return underlyingSymbol != null && UNDERLYINGS.contains(underlyingSymbol);
    }
}
