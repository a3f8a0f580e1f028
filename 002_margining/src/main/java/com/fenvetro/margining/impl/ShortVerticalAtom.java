/*
 * Margins a short option paired with a long option of the same type as one vertical spread. The
 * short leg is a cached ShortOptionAtom and the long leg is kept only as a component index. Atoms
 * are shared through the same two-cache scheme as the strangle atom. Quantity accumulation takes
 * the long contracts before the short leg books its own. Margining uses the short leg's own
 * margining when its one-unit margin is at most the coerced strike distance, and otherwise a fixed
 * charge of that distance per unit.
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
 * The <code>ShortVerticalAtom</code> class is a subclass of atomary margining that represents a short vertical spread.
 */
public final class ShortVerticalAtom extends MarginingAtomBase {
    private static final long serialVersionUID = 6015624640232967723L;

    /**
     * Direct-mapped cache: the slot is short index times 64 plus long index, one slot per pair
     * when both are non-negative and below 64.
     */
    private static final ShortVerticalAtom[] instances = new ShortVerticalAtom[64 * 64];
    /**
     * Hashed cache of 4093 slots for larger indices, where a later pair can replace an earlier one
     * in the same slot.
     */
    private static final ShortVerticalAtom[] instances2 = new ShortVerticalAtom[(1 << 12) - 3];

    public static ShortVerticalAtom getInstance(int soption_index, int loption_index, CoercedStrikeCalculator coercedStrikeCalculator) {
        boolean direct = (soption_index | loption_index) < 64;
        ShortVerticalAtom[] cache = direct ? instances : instances2;
        int index = direct ? (soption_index << 6 | loption_index) : Math.abs((soption_index * 239 + loption_index) % cache.length);
        ShortVerticalAtom atom = cache[index];
        // Reuse requires both the short and long indices to match, since hashed slots are shared;
        // short 100 and long 7 hash to (23900 + 7) % 4093 = 3442.
        if (atom == null || atom.soption.getIndex() != soption_index || atom.loption_index != loption_index)
            cache[index] = atom = new ShortVerticalAtom(soption_index, loption_index);
        return atom;
    }

    private final ShortOptionAtom soption;
    private final int loption_index;

    public ShortVerticalAtom(int soption_index, int loption_index) {
        // Only the short leg gets an atom; the long leg stays a raw index that is visited,
        // validated and accumulated directly.
        soption = ShortOptionAtom.getInstance(soption_index);
        this.loption_index = loption_index;
    }

    @Override
    public String getStrategyName() {
        return "SHORT VERTICAL";
    }

    @Override
    public String getSpecificStrategyName(MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        // The base class classifies the spread from the long and short indices; any result other
        // than VERTICAL gets a LONG prefix, and VERTICAL itself gets SHORT.
        String verticalType = getVerticalType(composite, coercedStrikeCalculator, loption_index, getShortIndex());
        if (!"VERTICAL".equals(verticalType))
            return "LONG " + verticalType;
        return "SHORT " + verticalType;
    }

    public int getShortIndex() {
        return soption.getIndex();
    }

    public int getLongIndex() {
        return loption_index;
    }

    @Override
    public void acceptLegs(MarginingAtom.LegsVisitor visitor) {
        soption.acceptLegs(visitor);
        // The long leg has no atom, so its index goes to the visitor directly, after the short
        // leg.
        visitor.visitLeg(loption_index);
    }

    @Override
    public void validateComposite(Validation validation, MarginableComposite composite, MarginingParameters params,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        MarginableInstrument shortInstrument = composite.getMarginableInstrument(soption.getIndex());
        MarginableInstrument longInstrument = composite.getMarginableInstrument(loption_index);
        // A product of option type factors at or below zero means the legs are not both calls or
        // both puts.
        if (longInstrument.getMarginableInstrumentType().getOptionTypeFactor() * shortInstrument.getMarginableInstrumentType().getOptionTypeFactor() <= 0)
            validation.error(this, "Must be options of the same type");
        // Expiration day ids are compared numerically, so the long leg may expire later than the
        // short but not earlier.
        if (longInstrument.getExpirationDayId() < shortInstrument.getExpirationDayId())
            validation.error(this, "Short must not expire after long");
        // The strike distance from the long leg to the short leg may not be negative beyond the
        // EPS tolerance.
        if (getCoercedStrikeDist(composite, coercedStrikeCalculator, loption_index, soption.getIndex()) < -MarginingUtil.EPS)
            validation.error(this, "#2 Must not be ahead of #1");
        if (params != null && params.isVix() && shortInstrument.getExpirationDayId() != longInstrument.getExpirationDayId())
            validation.error(this, "#1 and #2 must expire at the same time");
    }

    @Override
    public void validateQuantities(Validation validation, MarginableQuantities quantities) {
        soption.validateQuantities(validation, quantities);
        // The long leg must hold at least EPS of coerced quantity, so a zero or short position
        // fails.
        if (quantities.getCoercedComponentQuantity(loption_index) < MarginingUtil.EPS)
            validation.error(this, "#2 Must be long");
    }

    public double getCoercedStrikeDistance(MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        // Argument order is long index then short index, the same as in the validation check.
        return getCoercedStrikeDist(composite, coercedStrikeCalculator, loption_index, soption.getIndex());
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable, MarginingParameters param, MarginablePricing pricing,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Removes qty from the long leg's coerced quantity, then lets the short leg book its part
        // with the same qty.
        quantities.addCoercedQuantity(loption_index, -qty);
        soption.accumulateQuantities(quantities, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
    }

    /**
     * Returns the short option atom alone when its margin does not exceed the coerced strike distance,
     * otherwise this atom.
     */
    @Override
    public MarginingAtomBase getReducedAtom(MarginingParameters param, MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        double m_soption = soption.getMargin(1.0, 0, param, pricing, composite, coercedStrikeCalculator);
        double coerced_strike_dist = getCoercedStrikeDistance(composite, coercedStrikeCalculator);
        // A tie keeps the short option alone; a NaN margin fails the comparison and keeps this
        // atom.
        return m_soption <= coerced_strike_dist ? soption : this;
    }

    @Override
    public void accumulatePolynomial(MarginingPolynomialAccumulator accumulator, double qty, double loanAvailable, MarginingParameters param,
        MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        double m_soption = soption.getMargin(1.0, 0, param, pricing, composite, coercedStrikeCalculator);
        double coerced_strike_dist = getCoercedStrikeDistance(composite, coercedStrikeCalculator);
        // This is the same test as getReducedAtom, so the reduced atom and the polynomial agree on
        // which case applies.
        if (m_soption <= coerced_strike_dist)
            soption.accumulatePolynomial(accumulator, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
        else
            accumulator.addFreeCoef(coerced_strike_dist * qty);
    }
}
