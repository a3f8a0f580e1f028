/*
 * Describes a four-leg long condor by the composite indices of its legs: legs 1 and 4 are long,
 * legs 2 and 3 are short, and all four are options of one type. getInstance hands out shared atoms
 * from two fixed-size caches. validateComposite checks leg types, expiries, strike order and equal
 * wing width against a composite, and validateQuantities checks the sign of each leg.
 * accumulateQuantities consumes the structure's legs, while accumulatePolynomial adds nothing.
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
 * Represents a long condor.
 */
public final class LongCondorAtom extends MarginingAtomBase {
    private static final long serialVersionUID = -574952665000998L;
    /**
     * Direct cache with one slot for each combination of four indices below 16, so 16^4 = 65536
     * slots.
     */
    private static final LongCondorAtom[] instances = new LongCondorAtom[256 << 8];
    /**
     * Hashed cache for every other combination; each slot holds one atom, so two tuples that hash
     * to the same slot keep replacing each other.
     */
    private static final LongCondorAtom[] instances2 = new LongCondorAtom[4093]; // prime closest below 2^12

    private final int lo1_index;
    private final int so1_index;
    private final int so2_index;
    private final int lo2_index;

    public static LongCondorAtom getInstance(int lo1_index, int so1_index, int so2_index, int lo2_index) {
        // ORing the indices gives a value below 16 only when every non-negative index fits in four
        // bits.
        boolean direct = (lo1_index | so1_index | so2_index | lo2_index) < 16;
        LongCondorAtom[] cache = direct ? instances : instances2;
        // Direct slots pack the four indices into 4-bit fields, so (1, 2, 3, 4) gives 4096 + 512 +
        // 48 + 4 = 4660. Other tuples use a base-239 polynomial reduced modulo 4093, and Math.abs
        // turns a negative remainder left by int overflow into a valid slot.
        int index = direct
            ? lo1_index << 12 | so1_index << 8 | so2_index << 4 | lo2_index
            : Math.abs((((lo1_index * 239 + so1_index) * 239 + so2_index) * 239 + lo2_index) % cache.length);
        LongCondorAtom atom = cache[index];
        // A slot can hold the atom of another tuple, so the stored indices are compared and the
        // slot is overwritten on a mismatch; callers get the same instance back only while it
        // stays cached.
        if (atom == null || atom.lo1_index != lo1_index || atom.so1_index != so1_index ||
            atom.so2_index != so2_index || atom.lo2_index != lo2_index) {
            cache[index] = atom = new LongCondorAtom(lo1_index, so1_index, so2_index, lo2_index);
        }
        return atom;
    }

    public LongCondorAtom(int lo1_index, int so1_index, int so2_index, int lo2_index) {
        this.lo1_index = lo1_index;
        this.so1_index = so1_index;
        this.so2_index = so2_index;
        this.lo2_index = lo2_index;
    }

    @Override
    public String getStrategyName() {
        return "LONG CONDOR";
    }

    @Override
    public String getSpecificStrategyName(MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Passes the short indices before the long ones to getWingspreadType and isUnbalanced, and
        // joins their text directly between "LONG " and "CONDOR".
        return "LONG " + getWingspreadType(composite, so1_index, so2_index, lo1_index, lo2_index) +
            isUnbalanced(composite, coercedStrikeCalculator, so1_index, so2_index, lo1_index, lo2_index) +
            "CONDOR";
    }

    @Override
    public void acceptLegs(MarginingAtom.LegsVisitor lv) {
        lv.visitLeg(lo1_index);
        lv.visitLeg(so1_index);
        lv.visitLeg(so2_index);
        lv.visitLeg(lo2_index);
    }

    @Override
    public void validateComposite(MarginingAtomBase.Validation v, MarginableComposite composite,
        MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        MarginableInstrument l1 = composite.getMarginableInstrument(lo1_index);
        MarginableInstrument s1 = composite.getMarginableInstrument(so1_index);
        MarginableInstrument s2 = composite.getMarginableInstrument(so2_index);
        MarginableInstrument l2 = composite.getMarginableInstrument(lo2_index);
        // Leg 1's option type factor, zero for a non-option, is the reference that the other three
        // legs must match. No check returns early, so one call can report several errors.
        int otf = l1.getMarginableInstrumentType().getOptionTypeFactor();
        if (otf == 0)
            v.error(this, "#1 must be option");
        if (s1.getMarginableInstrumentType().getOptionTypeFactor() != otf)
            v.error(this, "#2 must have the same option type");
        if (s2.getMarginableInstrumentType().getOptionTypeFactor() != otf)
            v.error(this, "#3 must have the same option type");
        if (l2.getMarginableInstrumentType().getOptionTypeFactor() != otf)
            v.error(this, "#4 must have the same option type");
        // Expiry ids are compared as ordered numbers: each long leg may outlive its neighbouring
        // short leg but may not expire before it.
        if (l1.getExpirationDayId() < s1.getExpirationDayId())
            v.error(this, "#2 must not expire after #1");
        if (l2.getExpirationDayId() < s2.getExpirationDayId())
            v.error(this, "#3 must not expire after #4");
        // This fails only when both wings have mismatched expiries.
        if (l1.getExpirationDayId() != s1.getExpirationDayId() && l2.getExpirationDayId() != s2.getExpirationDayId())
            v.error(this, "Either #1 and #2 or #3 and #4 must expire on the same day");
        if (s1.getExpirationDayId() != s2.getExpirationDayId())
            v.error(this, "#2 and #3 must expire on the same day");
        // d1 is the distance by which leg 2's coerced strike follows leg 1's, and d2 is the
        // distance by which leg 4 follows leg 3. Each must be at least EPS, so the strikes
        // strictly rise.
        double d1 = getCoercedStrikeDist(composite, coercedStrikeCalculator, so1_index, lo1_index);
        double d2 = getCoercedStrikeDist(composite, coercedStrikeCalculator, lo2_index, so2_index);
        if (d1 < MarginingUtil.EPS)
            v.error(this, "#2 must follow #1");
        if (getCoercedStrikeDist(composite, coercedStrikeCalculator, so2_index, so1_index) < MarginingUtil.EPS)
            v.error(this, "#3 must follow #2");
        if (d2 < MarginingUtil.EPS)
            v.error(this, "#4 must follow #3");
        // The wing widths must agree within EPS on either side: d1 = 5 and d2 = 5 passes, but d2 =
        // 5.5 fails.
        if (d1 <= d2 - MarginingUtil.EPS || d1 >=  d2 + MarginingUtil.EPS)
            v.error(this, "#1 and #2 must have the same distance as #3 and #4");
    }

    @Override
    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
        // Long legs need a coerced quantity of at least EPS and short legs at most minus EPS, so a
        // zero quantity fails either way.
        if (quantities.getCoercedComponentQuantity(lo1_index) < MarginingUtil.EPS)
            v.error(this, "#1 must be long");
        if (quantities.getCoercedComponentQuantity(so1_index) > -MarginingUtil.EPS)
            v.error(this, "#2 must be short");
        if (quantities.getCoercedComponentQuantity(so2_index) > -MarginingUtil.EPS)
            v.error(this, "#3 must be short");
        if (quantities.getCoercedComponentQuantity(lo2_index) < MarginingUtil.EPS)
            v.error(this, "#4 must be long");
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty,
        double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Adds the opposite sign of each leg's required position, moving every leg qty units
        // toward zero: the long quantities drop by qty and the short ones rise by qty.
        quantities.addCoercedQuantity(lo1_index, -qty);
        quantities.addCoercedQuantity(so1_index, qty);
        quantities.addCoercedQuantity(so2_index, qty);
        quantities.addCoercedQuantity(lo2_index, -qty);
    }

    @Override
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable,
        MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // No polynomial contribution
    }
}
