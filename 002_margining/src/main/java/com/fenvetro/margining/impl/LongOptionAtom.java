/*
 * Models a single long option leg of either option type. Validation requires a non-zero option
 * type factor on the indexed instrument and a coerced quantity of at least EPS, and accumulation
 * removes qty from that leg. It adds nothing to the margining polynomial. Atoms for indices below
 * 4096 come from a shared, lazily filled cache.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginableQuantities;
import com.fenvetro.margining.MarginableQuantitiesAccumulator;
import com.fenvetro.margining.MarginingAtom;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingPolynomialAccumulator;
import com.fenvetro.margining.MarginingUtil;
import com.fenvetro.margining.kit.MarginingAtomBase;

/**
 * Represents a single long option position.
 */
final class LongOptionAtom extends MarginingAtomBase {
    private static final long serialVersionUID = 2606788876534926880L;
    /**
     * One shared atom per leg index below 4096.
     */
    private static final LongOptionAtom[] instances = new LongOptionAtom[4096];

    public static LongOptionAtom getInstance(int loption_index) {
        // Indices outside the cache get a new, uncached atom on each call.
        if (loption_index >= instances.length)
            return new LongOptionAtom(loption_index);
        LongOptionAtom atom = instances[loption_index];
        if (atom == null)
            instances[loption_index] = atom = new LongOptionAtom(loption_index);
        return atom;
    }

    private final int loption_index;

    public LongOptionAtom(int loption_index) {
        this.loption_index = loption_index;
    }

    @Override
    public String getStrategyName() {
        return "LONG OPTION";
    }

    @Override
    public void acceptLegs(MarginingAtom.LegsVisitor lv) {
        lv.visitLeg(loption_index);
    }

    @Override
    public void validateComposite(MarginingAtomBase.Validation v, MarginableComposite composite,
        MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        MarginableInstrument l = composite.getMarginableInstrument(loption_index);
        // A factor of zero marks a non-option; only zero is rejected, so options with either
        // non-zero factor pass.
        if (l.getMarginableInstrumentType().getOptionTypeFactor() == 0)
            v.error(this, "Must be option");
    }

    @Override
    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
        // Zero, or anything below EPS, fails as not long.
        if (quantities.getCoercedComponentQuantity(loption_index) < MarginingUtil.EPS)
            v.error(this, "Must be long");
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty,
        double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Adds minus qty, so the leg's long quantity falls by the amount consumed.
        quantities.addCoercedQuantity(loption_index, -qty);
    }

    @Override
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty,
        double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // No polynomial contribution
    }
}
