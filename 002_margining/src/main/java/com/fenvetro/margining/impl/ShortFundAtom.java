/*
 * Represents a short mutual fund leg by index. Atoms are cached per index below 4096 and created
 * fresh above that. Validation requires the coerced quantity to be below -EPS, and accumulation
 * adds the given quantity to that fund leg.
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
 * An atom that represents a short mutual fund.
 */
final class ShortFundAtom extends FundAtomBase {
    /**
     * Lazily filled cache; two calls with the same index below 4096 return the same object.
     */
    private static final ShortFundAtom[] instances = new ShortFundAtom[4096];

    public static ShortFundAtom getInstance(int fund_index) {
        // Indices of 4096 or more get a fresh atom on every call.
        if (fund_index >= instances.length)
            return new ShortFundAtom(fund_index);
        ShortFundAtom atom = instances[fund_index];
        if (atom == null)
            instances[fund_index] = atom = new ShortFundAtom(fund_index);
        return atom;
    }

    ShortFundAtom(int fund_index) {
        super(fund_index, false);
    }

    // ############################# INTERNAL IMPLEMENTATION #############################

    @Override
    public String getStrategyName() {
        return "SHORT FUND";
    }

    @Override
    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
        // A coerced quantity of zero, a positive quantity, or one only slightly negative (above
        // -EPS) is reported as not short.
        if (quantities.getCoercedComponentQuantity(fund_index) > -MarginingUtil.EPS)
            v.error(this, "Must be short");
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable,
        MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // qty is added unchanged.
        quantities.addCoercedQuantity(fund_index, qty);
    }
}
