/*
 * A concrete instrument that can be built either as a copy of another instrument or from its type,
 * coerced strike, expiration, contract size and multiplier.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableInstrumentType;

public class MarginableInstrumentFactory extends MarginableInstrumentBase {
    private static final long serialVersionUID = -240169629130048543L;

    public MarginableInstrumentFactory(MarginableInstrument instrument, CoercedStrikeCalculator coercedStrikeCalculator) {
        // The coerced strike is computed once here with the given calculator and not recomputed
        // later.
        super(instrument, coercedStrikeCalculator);
    }

    public MarginableInstrumentFactory(MarginableInstrumentType instrument_type, double coerced_strike, int expiration_day_id, double contract_size,
                                       double multiplier) {
        super(instrument_type, coerced_strike, expiration_day_id, contract_size, multiplier);
    }

    /**
     * Kept protected, so outside the package a built instance can only be read, not reassigned.
     */
    protected void assign(MarginableInstrument instrument, CoercedStrikeCalculator coercedStrikeCalculator) {
        super.assign(instrument, coercedStrikeCalculator);
    }
}
