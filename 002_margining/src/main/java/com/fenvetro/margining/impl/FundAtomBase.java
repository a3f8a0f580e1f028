/*
 * Base for atoms built on one fund leg of a composite, kept as a composite index plus a long/short
 * flag. It reports that leg to a visitor and records a validation error when the instrument is not
 * of fund type. When margining, it writes its liquidation-threshold, underlying and equity terms
 * to the polynomial accumulator, and two of these depend on cash-only mode.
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

abstract class FundAtomBase extends MarginingAtomBase {
    protected final int fund_index;
    protected final boolean longPosition;

    protected FundAtomBase(int fund_index, boolean longPosition) {
        this.fund_index = fund_index;
        this.longPosition = longPosition;
    }

    public void acceptLegs(MarginingAtom.LegsVisitor visitor) {
        visitor.visitLeg(fund_index);
    }

    public void validateComposite(Validation validation, MarginableComposite composite,
        MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        MarginableInstrument f = composite.getMarginableInstrument(fund_index);
        // The type is compared by identity with the FUND enum constant, so any other instrument
        // type is an error.
        if (f.getMarginableInstrumentType() != MarginableInstrumentType.FUND)
            validation.error(this, "Must be fund");
    }

    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable, MarginingParameters param,
        MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // A fund leg contributes nothing to the liquidation threshold, whatever the mode.
        acc.addLiqThresholdCoef(0);
        // In cash-only mode the underlying and equity terms are both zero. Otherwise both get the
        // same value, qty * multiplier; qty 10 with multiplier 1 adds 10 to each.
        if (param.isCashOnly()) {
            acc.addUnderlyingCoef(0);
            acc.addEquityCoef(0);
        } else {
            MarginableInstrument inst = composite.getMarginableInstrument(fund_index);
            double value = qty * inst.getMultiplier();
            acc.addUnderlyingCoef(value);
            acc.addEquityCoef(value);
        }
    }
}
