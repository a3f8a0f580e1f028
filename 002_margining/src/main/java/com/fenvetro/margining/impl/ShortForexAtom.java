/*
 * Represents a short forex leg by index. getInstance hands out one shared atom per index below
 * 4096 and creates a new, uncached atom for each larger index. Validation rejects any coerced
 * quantity above -EPS, and accumulation adds the given quantity to the same leg.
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
 * An atom that represents a short forex.
 */
final class ShortForexAtom extends ForexAtomBase {
    private static final long serialVersionUID = -8291596532234397116L;

    /**
     * Lazily filled cache; two calls with the same index below 4096 return the same object.
     */
    private static final ShortForexAtom[] instances = new ShortForexAtom[4096];

    public static ShortForexAtom getInstance(int forex_index) {
        // Indices of 4096 or more get a fresh atom on every call.
        if (forex_index >= instances.length)
            return new ShortForexAtom(forex_index);
        ShortForexAtom atom = instances[forex_index];
        if (atom == null)
            instances[forex_index] = atom = new ShortForexAtom(forex_index);
        return atom;
    }

    ShortForexAtom(int forex_index) {
        super(forex_index, false);
    }

    // ############################# INTERNAL IMPLEMENTATION #############################

    @Override
    public String getStrategyName() {
        return "SHORT FOREX";
    }

    @Override
    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
        // Zero, positive and tiny negative quantities all fail; for example, a quantity of -EPS/2
        // is above -EPS and is reported as not short.
        if (quantities.getCoercedComponentQuantity(forex_index) > -MarginingUtil.EPS)
            v.error(this, "Must be short");
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable,
        MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // qty is added unchanged, with no sign flip.
        quantities.addCoercedQuantity(forex_index, qty);
    }
}
