/*
 * An instrument description whose values are captured once and then returned by plain getters. The
 * coerced strike is computed at copy time with the supplied calculator and stored.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableInstrumentType;

import java.io.Serializable;

public abstract class MarginableInstrumentBase implements MarginableInstrument, Serializable {
    private static final long serialVersionUID = 2740141366742551912L;
    protected MarginableInstrumentType instrument_type;
    protected double coerced_strike;
    protected int expiration_day_id;
    protected double contract_size;
    protected double multiplier;
    protected double strike;
    protected String additional_underlyings;
    protected String symbol;
    protected double underlying_multiplier;
    protected String underlying_symbol;

    /**
     * Copies every attribute of instrument, computing its coerced strike through
     * coercedStrikeCalculator.
     */
    protected MarginableInstrumentBase(MarginableInstrument instrument, CoercedStrikeCalculator coercedStrikeCalculator) {
        assign(instrument, coercedStrikeCalculator);
    }

    /**
     * Sets only the five listed values; strike, the symbols, additional underlyings and underlying
     * multiplier keep their defaults of 0 or null.
     */
    protected MarginableInstrumentBase(MarginableInstrumentType instrument_type, double coerced_strike, int expiration_day_id, double contract_size,
                                       double multiplier) {
        this.instrument_type = instrument_type;
        this.coerced_strike = coerced_strike;
        this.expiration_day_id = expiration_day_id;
        this.contract_size = contract_size;
        this.multiplier = multiplier;
    }

    public MarginableInstrumentType getMarginableInstrumentType() {
        return instrument_type;
    }

    /**
     * Returns the value stored at construction or assign time; the calculator passed here is not
     * consulted.
     */
    public double getCoercedStrike(CoercedStrikeCalculator coercedStrikeCalculator) {
        return coerced_strike;
    }

    public int getExpirationDayId() {
        return expiration_day_id;
    }

    public double getContractSize() {
        return contract_size;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public String getAdditionalUnderlyings() {
        return additional_underlyings;
    }

    public double getStrike() {
        return strike;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getUnderlyingMultiplier() {
        return underlying_multiplier;
    }

    public String getUnderlyingSymbol() {
        return underlying_symbol;
    }

    public String toString() {
        // An instrument type with option type factor 0 omits strike and expiration, giving for
        // example "TYPE 100.0/1.0", while others add " strike EXPday" before the size and
        // multiplier.
        return instrument_type + (instrument_type.getOptionTypeFactor() == 0 ? "" : " " + coerced_strike + " EXP" + expiration_day_id) + " " + contract_size + "/" + multiplier;
    }

    protected void assign(MarginableInstrument instrument, CoercedStrikeCalculator coercedStrikeCalculator) {
        instrument_type = instrument.getMarginableInstrumentType();
        coerced_strike = instrument.getCoercedStrike(coercedStrikeCalculator);
        expiration_day_id = instrument.getExpirationDayId();
        contract_size = instrument.getContractSize();
        multiplier = instrument.getMultiplier();
        additional_underlyings = instrument.getAdditionalUnderlyings();
        multiplier = instrument.getMultiplier();
        strike = instrument.getStrike();
        symbol = instrument.getSymbol();
        underlying_multiplier = instrument.getUnderlyingMultiplier();
        underlying_symbol = instrument.getUnderlyingSymbol();
    }
}
