/*
 * Marks a single long forex leg, identified by one composite index held in the ForexAtomBase
 * parent and created through a per-index cache. It checks that the leg's coerced quantity is long
 * and consumes qty of it when quantities are accumulated.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginableQuantities;
import com.fenvetro.margining.MarginableQuantitiesAccumulator;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingUtil;
import com.fenvetro.margining.kit.MarginingAtomBase;

/**
 * Represents a single long forex position.
 */
final class LongForexAtom extends ForexAtomBase {
    private static final long serialVersionUID = -8291596532234397116L;
    /**
     * One shared atom per index below 4096, filled lazily on first request.
     */
    private static final LongForexAtom[] instances = new LongForexAtom[4096];

    public static LongForexAtom getInstance(int forex_index) {
        // Indices past the end of the cache get a fresh, uncached atom on every call.
        if (forex_index >= instances.length)
            return new LongForexAtom(forex_index);
        LongForexAtom atom = instances[forex_index];
        if (atom == null)
            instances[forex_index] = atom = new LongForexAtom(forex_index);
        return atom;
    }

    LongForexAtom(int forex_index) {
        super(forex_index, true);
    }

    @Override
    public String getStrategyName() {
        return "LONG FOREX";
    }

    @Override
    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
        // A quantity below EPS, including zero, counts as not long.
        if (quantities.getCoercedComponentQuantity(forex_index) < MarginingUtil.EPS)
            v.error(this, "Must be long");
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty,
        double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Adding minus qty lowers the long quantity by the amount this atom takes.
        quantities.addCoercedQuantity(forex_index, -qty);
    }
}
