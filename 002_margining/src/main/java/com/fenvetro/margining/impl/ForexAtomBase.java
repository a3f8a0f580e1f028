/*
 * Base for atoms built on one forex leg of a composite, kept as a composite index plus a
 * long/short flag. It reports that single leg to a legs visitor, and records a validation error
 * when the instrument there is not of forex type. It also adds a margin term, scaled by the stock
 * maintenance percentage, to the polynomial accumulator.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingAtom;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingPolynomialAccumulator;
import com.fenvetro.margining.kit.MarginingAtomBase;

abstract class ForexAtomBase extends MarginingAtomBase {
    private static final long serialVersionUID = 6759516712096290895L;

    protected final int forex_index;
    protected final boolean longPosition;

    protected ForexAtomBase(int forex_index, boolean longPosition) {
        this.forex_index = forex_index;
        this.longPosition = longPosition;
    }

    public void acceptLegs(MarginingAtom.LegsVisitor visitor) {
        visitor.visitLeg(forex_index);
    }

    public void validateComposite(Validation validation, MarginableComposite composite,
        MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        MarginableInstrument f = composite.getMarginableInstrument(forex_index);
        if (f.getMarginableInstrumentType() != MarginableInstrumentType.FOREX)
            validation.error(this, "Must be forex");
    }

    /**
     * Only qty, the parameters and the instrument multiplier are read here; loanAvailable, pricing
     * and the strike calculator are not used.
     */
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable, MarginingParameters param,
        MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        MarginableInstrument inst = composite.getMarginableInstrument(forex_index);
        double mrp = param.getStockMaintenancePercentage();
        // In simple forex mode the term goes to the free coefficient as qty * mrp, with no
        // multiplier. Otherwise it goes to the underlying coefficient scaled by the multiplier:
        // qty 2, multiplier 100 and mrp 0.25 give 2 * 100 * 0.25 = 50.
        if (param.isForexSimpleMargin())
            acc.addFreeCoef(qty * mrp);
        else
            acc.addUnderlyingCoef(qty * inst.getMultiplier() * mrp);
    }
}
