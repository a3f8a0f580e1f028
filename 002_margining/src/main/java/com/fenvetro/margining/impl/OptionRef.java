/*
 * Holds one option leg of a composite: its component index, whether it is a put, its coerced
 * strike and an expiration day id. It also orders such legs for display. importOption fills the
 * first three values from the composite. The expiration day id is set separately through
 * setExpirationDayId and stays zero until then.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableQuantities;
import com.fenvetro.margining.MarginingUtil;

/**
 * Internal data structure for options.
 */
final class OptionRef {
    private int index;
    private boolean put;
    private double coerced_strike;
    private int expiration_day_id;

    /**
     * Rejects any component whose instrument type has an option type factor of zero. A negative
     * factor marks a put and a positive one a call.
     */
    public void importOption(MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator, int index) {
        MarginableInstrument opt = composite.getMarginableInstrument(index);
        this.index = index;
        int otf = opt.getMarginableInstrumentType().getOptionTypeFactor();
        if (otf == 0)
            throw new IllegalArgumentException("Not an option component[" + index + "]: " + opt);
        put = otf < 0;
        coerced_strike = opt.getCoercedStrike(coercedStrikeCalculator);
    }

    public int getIndex() {
        return index;
    }

    public boolean isPut() {
        return put;
    }

    public double getCoercedStrike() {
        return coerced_strike;
    }

    public int getExpirationDayId() {
        return expiration_day_id;
    }

    public void setExpirationDayId(int expiration_day_id) {
        this.expiration_day_id = expiration_day_id;
    }

    /**
     * Lexicographic order for options set in order in which they are usually displayed in options chains.
     */
    public int compareTo(OptionRef other, MarginableQuantities quantities, boolean ignoreExpirationDay) {
        double q1 = quantities.getCoercedComponentQuantity(index);
        double q2 = quantities.getCoercedComponentQuantity(other.index);
        // Legs with a quantity within EPS of zero sort after all nonzero legs, and two such legs
        // compare equal.
        if (Math.abs(q1) < MarginingUtil.EPS)
            return Math.abs(q2) < MarginingUtil.EPS ? 0 : 1;
        if (Math.abs(q2) < MarginingUtil.EPS)
            return -1;
        // Short legs (negative quantity) come before long legs.
        if (q1 < 0 && q2 > 0)
            return -1;
        if (q1 > 0 && q2 < 0)
            return 1;
        // Next, the earlier expiration day id sorts first unless ignoreExpirationDay is set.
        if (!ignoreExpirationDay && expiration_day_id != other.expiration_day_id)
            return expiration_day_id < other.expiration_day_id ? -1 : 1;
        // Calls come before puts; past this check both legs are of the same kind.
        if (put != other.put)
            return put ? 1 : -1;
        // Calls sort by ascending strike and puts by descending strike, with strikes within EPS of
        // each other comparing equal. For example, call 100 against call 105 gives -1, and put 100
        // against put 105 gives 1.
        if (coerced_strike <= other.coerced_strike - MarginingUtil.EPS)
            return put ? 1 : -1;
        if (coerced_strike >= other.coerced_strike + MarginingUtil.EPS)
            return put ? -1 : 1;
        return 0;
    }

    public String toString() {
        return (put ? "P" : "C") + coerced_strike + " " + expiration_day_id;
    }
}
