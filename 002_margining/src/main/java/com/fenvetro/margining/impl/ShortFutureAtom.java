/*
 * Represents a short future leg by index. Atoms are cached per index below 4096. The composite is
 * validated to hold a FUTURE instrument at that index, with a coerced quantity below -EPS. The
 * atom contributes its quantity to that leg, and its margin enters the polynomial as a free
 * coefficient plus a liquidation-threshold coefficient, both derived from the contract count.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginableQuantities;
import com.fenvetro.margining.MarginableQuantitiesAccumulator;
import com.fenvetro.margining.MarginingAtom;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingPolynomialAccumulator;
import com.fenvetro.margining.MarginingUtil;
import com.fenvetro.margining.kit.MarginingAtomBase;

/**
 * An atom that represents a short future.
 */
final class ShortFutureAtom extends MarginingAtomBase {
    private static final long serialVersionUID = 1492950903911874584L;

    /**
     * Lazily filled cache; two calls with the same index below 4096 return the same object.
     */
    private static final ShortFutureAtom[] instances = new ShortFutureAtom[4096];

    public static ShortFutureAtom getInstance(int future_index) {
        // Indices of 4096 or more get a fresh atom on every call.
        if (future_index >= instances.length)
            return new ShortFutureAtom(future_index);
        ShortFutureAtom atom = instances[future_index];
        if (atom == null)
            instances[future_index] = atom = new ShortFutureAtom(future_index);
        return atom;
    }

    // ############################# INTERNAL IMPLEMENTATION #############################

    private final int future_index;

    /**
     * Calling the constructor directly bypasses the cache.
     */
    public ShortFutureAtom(int future_index) {
        this.future_index = future_index;
    }

    @Override
    public String getStrategyName() {
        return "SHORT FUTURE";
    }

    @Override
    public void acceptLegs(MarginingAtom.LegsVisitor lv) {
        // The atom covers exactly one leg, the future at future_index.
        lv.visitLeg(future_index);
    }

    @Override
    public void validateComposite(MarginingAtomBase.Validation v, MarginableComposite composite, MarginingParameters params,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Only the instrument type at the index is checked here; the quantity sign is checked in
        // validateQuantities.
        if (composite.getMarginableInstrument(future_index).getMarginableInstrumentType() != MarginableInstrumentType.FUTURE)
            v.error(this, "Must be future");
    }

    @Override
    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
        // Zero, positive or slightly negative (above -EPS) quantities fail as not short.
        if (quantities.getCoercedComponentQuantity(future_index) > -MarginingUtil.EPS)
            v.error(this, "Must be short");
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable,
        MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // qty is added unchanged.
        quantities.addCoercedQuantity(future_index, qty);
    }

    @Override
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable,
        MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Quantity is converted to contracts. For example, qty -100 with contract size 50 gives -2
        // contracts. An initial margin parameter of 5000 then adds -10000 as the free coefficient,
        // and a maintenance margin of 4000 gives -8000, adding -2000 to the threshold coefficient.
        double contracts = qty / composite.getMarginableInstrument(future_index).getContractSize();
        double initial = contracts * param.getFuturesInitialMargin();
        double maint = contracts * param.getFuturesMaintenanceMargin();
        acc.addFreeCoef(initial);
        // The liquidation-threshold coefficient is the gap between initial and maintenance margin.
        acc.addFreeLiqThresholdCoef(initial - maint);
    }
}
