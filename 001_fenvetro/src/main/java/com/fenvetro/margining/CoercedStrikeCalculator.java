/*
 * Strategy mapping an instrument to a coerced strike; DEFAULT always throws
 * UnsupportedOperationException.
 */
package com.fenvetro.margining;

public interface CoercedStrikeCalculator {
    CoercedStrikeCalculator DEFAULT = instrument -> {
        throw new UnsupportedOperationException();
    };

    double getCoercedStrike(MarginableInstrument instrument);
}
