/*
 * Models a single long future leg: it checks that the indexed instrument is a future held long,
 * consumes qty of it from the quantities, and adds a fixed per-contract margin to the polynomial.
 * Atoms for indices below 4096 are shared through a lazily filled cache, and atoms for larger
 * indices are built on each call.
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
 * Represents a single long future position.
 */
final class LongFutureAtom extends MarginingAtomBase {
    private static final long serialVersionUID = -8291596532234397116L;
    private static final LongFutureAtom[] instances = new LongFutureAtom[4096];

    public static LongFutureAtom getInstance(int future_index) {
        // Indices past the 4096-slot cache are never stored.
        if (future_index >= instances.length)
            return new LongFutureAtom(future_index);
        LongFutureAtom atom = instances[future_index];
        if (atom == null)
            instances[future_index] = atom = new LongFutureAtom(future_index);
        return atom;
    }

    private final int future_index;

    public LongFutureAtom(int future_index) {
        this.future_index = future_index;
    }

    @Override
    public String getStrategyName() {
        return "LONG FUTURE";
    }

    @Override
    public void acceptLegs(MarginingAtom.LegsVisitor lv) {
        lv.visitLeg(future_index);
    }

    @Override
    public void validateComposite(MarginingAtomBase.Validation v, MarginableComposite composite,
        MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Compares the type by identity with the FUTURE constant, so any other type fails.
        if (composite.getMarginableInstrument(future_index).getMarginableInstrumentType() !=
            MarginableInstrumentType.FUTURE)
        {
            v.error(this, "Must be future");
        }
    }

    @Override
    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
        // A coerced quantity under EPS, including zero, is not long.
        if (quantities.getCoercedComponentQuantity(future_index) < MarginingUtil.EPS)
            v.error(this, "Must be long");
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty,
        double loanAvailable, MarginingParameters param, MarginablePricing pricing,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Lowers the long quantity by qty, the part this atom accounts for.
        quantities.addCoercedQuantity(future_index, -qty);
    }

    @Override
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty,
        double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Converts qty to a contract count using the contract size: qty 200 with a size of 100
        // gives 2 contracts.
        double contracts = qty / composite.getMarginableInstrument(future_index).getContractSize();
        // Margin scales per contract: 2 contracts at an initial margin of 5000 and a maintenance
        // margin of 4000 give 10000 and 8000.
        double initial = contracts * param.getFuturesInitialMargin();
        double maint = contracts * param.getFuturesMaintenanceMargin();
        acc.addFreeCoef(initial);
        // The gap between initial and maintenance margin, 2000 in that example, goes into the
        // liquidation threshold as a free term.
        acc.addFreeLiqThresholdCoef(initial - maint);
    }
}
