/*
 * Margin atom for a butterfly spread over three options of one type: the first and third must be
 * long and the middle one short. The atom holds only the three composite indices, and getInstance
 * reuses atoms through two fixed-size caches. Validation checks the option types, expirations,
 * strike spacing and quantity signs, with stricter rules when the parameters set VIX or
 * deny-unbalanced. Quantity accumulation splits qty across the wings, either evenly or by strike
 * distance, and the atom adds nothing to the margin polynomial.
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
 * The atom that calculates margin for a long butterfly spread position.
 */
public final class LongButterflyAtom extends MarginingAtomBase {
    private static final long serialVersionUID = -3274521575939145789L;

    /**
     * Direct cache with 16 * 16 * 16 = 4096 slots, one for each triple of indices in 0..15.
     */
    private static final LongButterflyAtom[] instances = new LongButterflyAtom[16 * 16 * 16];
    private static final LongButterflyAtom[] instances2 = new LongButterflyAtom[4093]; // prime number

    /**
     * Generates or reuses an atom for given options positions.
     * @param l1option_index composite index of first long option
     * @param soption_index composite index of second (short) option
     * @param l2option_index composite index of third long option
     * @return instance of the atom
     */
    public static LongButterflyAtom getInstance(int l1option_index, int soption_index, int l2option_index) {
        // The OR of the three indices stays below 16 only when each fits in four bits, so they
        // pack into a 12-bit slot: (1, 2, 3) maps to (1 << 8) | (2 << 4) | 3 = 291. Larger indices
        // hash into the 4093-slot array instead: (20, 21, 22) gives ((20 * 239 + 21) * 239 + 22) %
        // 4093 = 1147461 % 4093 = 1421.
        boolean direct = (l1option_index | soption_index | l2option_index) < 16;
        LongButterflyAtom[] cache = direct ? instances : instances2;
        int index = direct ? (l1option_index << 8) | (soption_index << 4) | l2option_index :
            Math.abs(((l1option_index * 239 + soption_index) * 239 + l2option_index) % cache.length);
        LongButterflyAtom atom = cache[index];
        // Each slot holds one atom, and a stored atom with other indices is overwritten. The
        // returned atom therefore always has the requested indices, but two calls need not return
        // the same object.
        if (atom == null || atom.l1option_index != l1option_index || atom.soption_index != soption_index || atom.l2option_index != l2option_index)
            cache[index] = atom = new LongButterflyAtom(l1option_index, soption_index, l2option_index);
        return atom;
    }

    private final int l1option_index;
    private final int soption_index;
    private final int l2option_index;

    public LongButterflyAtom(int l1option_index, int soption_index, int l2option_index) {
        this.l1option_index = l1option_index;
        this.soption_index = soption_index;
        this.l2option_index = l2option_index;
    }

    public String getStrategyName() {
        return "LONG BUTTERFLY";
    }

    /**
     * The short index is passed twice, as both middle arguments, to the base-class helpers that
     * give the wingspread type and the unbalanced marker.
     */
    public String getSpecificStrategyName(MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        return "LONG " + getWingspreadType(composite, soption_index, soption_index, l1option_index, l2option_index) +
            isUnbalanced(composite, coercedStrikeCalculator, soption_index, soption_index, l1option_index, l2option_index) + "BUTTERFLY";
    }

    public void acceptLegs(MarginingAtom.LegsVisitor visitor) {
        visitor.visitLeg(l1option_index);
        visitor.visitLeg(soption_index);
        visitor.visitLeg(l2option_index);
    }

    public void validateComposite(Validation validation, MarginableComposite composite,
        MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        MarginableInstrument l1 = composite.getMarginableInstrument(l1option_index);
        MarginableInstrument s = composite.getMarginableInstrument(soption_index);
        MarginableInstrument l2 = composite.getMarginableInstrument(l2option_index);

        // The first leg's option type factor is the reference: zero means it is not an option, and
        // the other two legs must have exactly the same factor.
        int otf = l1.getMarginableInstrumentType().getOptionTypeFactor();
        if (otf == 0)
            validation.error(this, "#1 Must be option");
        if (s.getMarginableInstrumentType().getOptionTypeFactor() != otf)
            validation.error(this, "#2 Must have the same option type");
        if (l2.getMarginableInstrumentType().getOptionTypeFactor() != otf)
            validation.error(this, "#3 Must have the same option type");

        // Neither long leg may have an earlier expiration day id than the short leg.
        if (l1.getExpirationDayId() < s.getExpirationDayId())
            validation.error(this, "#2 must not expire after #1");
        if (l2.getExpirationDayId() < s.getExpirationDayId())
            validation.error(this, "#2 must not expire after #3");

        // Each wing's coerced strike distance must reach EPS, which the messages read as #2
        // following #1 and #3 following #2.
        if (getCoercedStrikeDist(composite, coercedStrikeCalculator, soption_index, l1option_index) < MarginingUtil.EPS)
            validation.error(this, "#2 Must follow #1");
        if (getCoercedStrikeDist(composite, coercedStrikeCalculator, l2option_index, soption_index) < MarginingUtil.EPS)
            validation.error(this, "#3 Must follow #2");

        // A null params object skips both the VIX rule and the unbalanced rule. VIX requires all
        // three legs to expire on the same day.
        if (params != null && params.isVix()) {
            if (l1.getExpirationDayId() != s.getExpirationDayId())
                validation.error(this, "#1 and #2 must expire at the same time");
            if (l2.getExpirationDayId() != s.getExpirationDayId())
                validation.error(this, "#2 and #3 must expire at the same time");
        }
        // When unbalanced spreads are denied, at least one long leg must share the short leg's
        // expiration, and the two wing distances must be equal within EPS.
        if (params != null && params.isDenyUnbalanced()) {
            if (l1.getExpirationDayId() != s.getExpirationDayId() && l2.getExpirationDayId() != s.getExpirationDayId())
                validation.error(this, "Either #1 or #3 and #2 must expire at the same time");
            if (Math.abs(getCoercedStrikeDist(composite, coercedStrikeCalculator, soption_index, l1option_index) -
                    getCoercedStrikeDist(composite, coercedStrikeCalculator, l2option_index, soption_index)) > MarginingUtil.EPS)
                validation.error(this, "Both wings must be of the same length");
        }
    }

    public void validateQuantities(Validation validation, MarginableQuantities quantities) {
        // The signs are tested against EPS, so a coerced quantity within EPS of zero counts as
        // neither long nor short and is rejected.
        if (quantities.getCoercedComponentQuantity(l1option_index) < MarginingUtil.EPS)
            validation.error(this, "#1 Must be long");
        if (quantities.getCoercedComponentQuantity(soption_index) > -MarginingUtil.EPS)
            validation.error(this, "#2 Must be short");
        if (quantities.getCoercedComponentQuantity(l2option_index) < MarginingUtil.EPS)
            validation.error(this, "#3 Must be long");
    }

    public double getMaxQuantity(MarginableQuantities quantities, MarginingParameters param, MarginableComposite composite,
            CoercedStrikeCalculator coercedStrikeCalculator)
    {
        double qty = super.getMaxQuantity(quantities, param, composite, coercedStrikeCalculator);
        // Balanced mode rounds down to whole contracts of the first option: qty 250 with contract
        // size 100 becomes floor(2.5) * 100 = 200.
        if (param != null && param.isDenyUnbalanced()) {
            // round down to whole contracts of the first option
            double l1cs = composite.getMarginableInstrument(l1option_index).getContractSize();
            double q1 = qty / l1cs;
            q1 = Math.floor(q1);
            return q1 * l1cs;
        }
        return qty;
    }

    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable, MarginingParameters param,
        MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        double q1, q2;
        // Balanced mode gives qty to both wings. Otherwise each wing gets qty divided by its
        // strike distance: qty 10 with steps 5 and 2 gives q1 = 2 and q2 = 5.
        if (param != null && param.isDenyUnbalanced())
            q1 = q2 = qty;
        else {
            double step1 = getCoercedStrikeDist(composite, coercedStrikeCalculator, soption_index, l1option_index);
            double step2 = getCoercedStrikeDist(composite, coercedStrikeCalculator, l2option_index, soption_index);
            q1 = qty / step1;
            q2 = qty / step2;
        }
        // Each leg is added with the sign opposite to the one validateQuantities requires of it:
        // -q1 and -q2 for the long legs, +(q1 + q2) for the short leg, which is +7 in the example
        // above.
        quantities.addCoercedQuantity(l1option_index, -q1);
        quantities.addCoercedQuantity(soption_index, q1 + q2);
        quantities.addCoercedQuantity(l2option_index, -q2);
    }

    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable, MarginingParameters param,
        MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // all coefficients are zero
    }
}
