/*
 * Marks a single long fund leg by a composite index kept in FundAtomBase, with instances shared
 * through a lazily filled per-index cache. It requires a coerced quantity of at least EPS and
 * subtracts qty from that leg on accumulation.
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
 * Represents a single long fund position.
 */
final class LongFundAtom extends FundAtomBase {
    public LongFundAtom(int fund_index) {
        super(fund_index, true);
    }

    /**
     * Indices 0 to 4095 map to one shared atom each.
     */
    private static final LongFundAtom[] instances = new LongFundAtom[4096];

    public static LongFundAtom getInstance(int fund_index) {
        // Larger indices bypass the cache and get a new atom on each call.
        if (fund_index >= instances.length)
            return new LongFundAtom(fund_index);
        LongFundAtom atom = instances[fund_index];
        if (atom == null)
            instances[fund_index] = atom = new LongFundAtom(fund_index);
        return atom;
    }

    @Override
    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
        // Zero, or any quantity under EPS, fails as not long.
        if (quantities.getCoercedComponentQuantity(fund_index) < MarginingUtil.EPS)
            v.error(this, "Must be long");
    }

    @Override
    public String getStrategyName() {
        return "LONG FUND";
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty,
        double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Negative qty is added, so the leg's remaining long quantity shrinks by qty.
        quantities.addCoercedQuantity(fund_index, -qty);
    }
}
