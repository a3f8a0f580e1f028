/*
 * Describes a two-leg long vertical spread: a long option at one composite index and a short
 * option of the same type at another. getInstance shares atoms through a direct cache for small
 * index pairs and a hashed cache for all other pairs. validateComposite checks matching option
 * types, expiry and strike order and, for VIX parameters, a common expiry; validateQuantities then
 * checks that leg 1 is long and leg 2 is short. Accumulating quantities consumes one unit of each
 * leg per unit of qty, and no polynomial term is added.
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
 * Represents a long vertical spread composed of two options of the same type.
 */
public final class LongVerticalAtom extends MarginingAtomBase {
    private static final long serialVersionUID = -4178982919234343262L;
    /**
     * 64 * 64 = 4096 direct slots, one for each pair of indices below 64.
     */
    private static final LongVerticalAtom[] instances = new LongVerticalAtom[64 << 6];
    /**
     * Hashed slots for all other pairs; pairs that collide overwrite each other.
     */
    private static final LongVerticalAtom[] instances2 = new LongVerticalAtom[4093]; // prime closest below 2^12

    private final int loption_index;
    private final int soption_index;

    public static LongVerticalAtom getInstance(int loption_index, int soption_index) {
        // The OR is below 64 only when both non-negative indices fit in six bits.
        boolean direct = (loption_index | soption_index) < 64;
        LongVerticalAtom[] cache = direct ? instances : instances2;
        // Direct slots pack the pair, so (3, 10) gives 3 * 64 + 10 = 202. Otherwise (70, 5) gives
        // (70 * 239 + 5) % 4093 = 16735 - 16372 = 363, and Math.abs keeps overflowed results
        // non-negative.
        int index = direct
            ? loption_index << 6 | soption_index
            : Math.abs((loption_index * 239 + soption_index) % cache.length);
        LongVerticalAtom atom = cache[index];
        // The stored indices are compared because a hashed slot may hold another pair; a mismatch
        // replaces the stored atom.
        if (atom == null || atom.loption_index != loption_index || atom.soption_index != soption_index) {
            cache[index] = atom = new LongVerticalAtom(loption_index, soption_index);
        }
        return atom;
    }

    public LongVerticalAtom(int loption_index, int soption_index) {
        this.loption_index = loption_index;
        this.soption_index = soption_index;
    }

    @Override
    public String getStrategyName() {
        return "LONG VERTICAL";
    }

    @Override
    public String getSpecificStrategyName(MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        return "LONG " + getVerticalType(composite, coercedStrikeCalculator, loption_index, soption_index);
    }

    @Override
    public void acceptLegs(MarginingAtom.LegsVisitor lv) {
        lv.visitLeg(loption_index);
        lv.visitLeg(soption_index);
    }

    @Override
    public void validateComposite(MarginingAtomBase.Validation v, MarginableComposite composite,
        MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        MarginableInstrument l = composite.getMarginableInstrument(loption_index);
        MarginableInstrument s = composite.getMarginableInstrument(soption_index);
        // The product is positive only when both factors are non-zero with the same sign, so a
        // non-option leg or a mix of option types fails.
        if (l.getMarginableInstrumentType().getOptionTypeFactor() *
            s.getMarginableInstrumentType().getOptionTypeFactor() <= 0)
        {
            v.error(this, "Must be options of the same type");
        }
        // The short leg must not expire later than the long one.
        if (l.getExpirationDayId() < s.getExpirationDayId())
            v.error(this, "Short must not expire after long");
        // Unlike the condor, equal strikes pass here; only a distance below minus EPS is an error.
        if (getCoercedStrikeDist(composite, coercedStrikeCalculator,
            soption_index, loption_index) < -MarginingUtil.EPS)
        {
            v.error(this, "#2 Must not be ahead of #1");
        }
        // Null parameters skip the VIX rule.
        if (params != null && params.isVix() && l.getExpirationDayId() != s.getExpirationDayId())
            v.error(this, "#1 and #2 must expire at the same time");
    }

    @Override
    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
        // Leg 1 needs at least EPS and leg 2 at most minus EPS, so a zero quantity fails both
        // checks.
        if (quantities.getCoercedComponentQuantity(loption_index) < MarginingUtil.EPS)
            v.error(this, "#1 Must be long");
        if (quantities.getCoercedComponentQuantity(soption_index) > -MarginingUtil.EPS)
            v.error(this, "#2 Must be short");
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty,
        double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // The long leg falls by qty and the short leg rises by qty, each moving toward zero.
        quantities.addCoercedQuantity(loption_index, -qty);
        quantities.addCoercedQuantity(soption_index, qty);
    }

    @Override
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable,
        MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // No polynomial contribution
    }
}
