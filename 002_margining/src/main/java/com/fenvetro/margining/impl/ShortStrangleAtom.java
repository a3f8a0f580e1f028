/*
 * Margins a short call and a short put as one strategy, and each leg is a cached ShortOptionAtom
 * that handles leg visits, validation and quantity bookkeeping. Atoms are shared through two
 * static caches keyed by the pair of component indices. When margining is not cash-only, it works
 * out a one-unit margin for each leg. It fully margins whichever side weighs more and charges the
 * other leg only through a margin coefficient on its index.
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
 * The <code>ShortStrangleAtom</code> class is a subclass of atomary margining that represents a short strangle (or straddle).
 */
public final class ShortStrangleAtom extends MarginingAtomBase {
    private static final long serialVersionUID = -3677537429026593061L;

    /**
     * Direct-mapped cache for non-negative pairs below 64: the slot is call index times 64 plus
     * put index, so each such pair has its own slot.
     */
    private static final ShortStrangleAtom[] instances = new ShortStrangleAtom[64 * 64];
    /**
     * Hashed cache of 4093 slots for larger indices; different pairs can land in one slot, and the
     * latest request replaces the earlier atom.
     */
    private static final ShortStrangleAtom[] instances2 = new ShortStrangleAtom[(1 << 12) - 3];

    public static ShortStrangleAtom getInstance(int scoption_index, int spoption_index) {
        boolean direct = (scoption_index | spoption_index) < 64;
        ShortStrangleAtom[] cache = direct ? instances : instances2;
        // Worked examples: call 3 and put 5 give 3 << 6 | 5 = 197 in the direct cache; call 70 and
        // put 2 give (16730 + 2) % 4093 = 360 in the hashed cache.
        int index = direct ? (scoption_index << 6 | spoption_index) : Math.abs((scoption_index * 239 + spoption_index) % cache.length);
        ShortStrangleAtom atom = cache[index];
        // A cached atom is reused only when both leg indices match, because a hashed slot may hold
        // another pair; otherwise a new atom overwrites the slot.
        if (atom == null || atom.scoption.getIndex() != scoption_index || atom.spoption.getIndex() != spoption_index)
            cache[index] = atom = new ShortStrangleAtom(scoption_index, spoption_index);
        return atom;
    }

    private final ShortOptionAtom scoption;
    private final ShortOptionAtom spoption;

    public ShortStrangleAtom(int scoption_index, int spoption_index) {
        scoption = ShortOptionAtom.getInstance(scoption_index);
        spoption = ShortOptionAtom.getInstance(spoption_index);
    }

    @Override
    public String getStrategyName() {
        return "SHORT STRANGLE";
    }

    @Override
    public String getSpecificStrategyName(MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        // Coerced strikes equal within EPS turn the strangle into a straddle.
        if (Math.abs(composite.getMarginableInstrument(scoption.getIndex()).getCoercedStrike(coercedStrikeCalculator) -
            composite.getMarginableInstrument(spoption.getIndex()).getCoercedStrike(coercedStrikeCalculator)) < MarginingUtil.EPS)
            return "SHORT STRADDLE";
        return "SHORT STRANGLE";
    }

    @Override
    public void acceptLegs(MarginingAtom.LegsVisitor visitor) {
        scoption.acceptLegs(visitor);
        spoption.acceptLegs(visitor);
    }

    @Override
    public void validateComposite(Validation validation, MarginableComposite composite, MarginingParameters params,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        MarginableInstrument sc = composite.getMarginableInstrument(scoption.getIndex());
        MarginableInstrument sp = composite.getMarginableInstrument(spoption.getIndex());
        // Each leg's own checks run first, then the pair rules: the first leg needs a positive
        // option type factor and the second a negative one.
        scoption.validateComposite(validation, composite, params, coercedStrikeCalculator);
        spoption.validateComposite(validation, composite, params, coercedStrikeCalculator);
        if (sc.getMarginableInstrumentType().getOptionTypeFactor() <= 0)
            validation.error(this, "#1 Must be call option");
        if (sp.getMarginableInstrumentType().getOptionTypeFactor() >= 0)
            validation.error(this, "#2 Must be put option");
        // The same-expiration rule applies only when parameters are given and flag VIX.
        if (params != null && params.isVix() && sc.getExpirationDayId() != sp.getExpirationDayId())
            validation.error(this, "#1 and #2 must expire at the same time");
    }

    @Override
    public void validateQuantities(Validation validation, MarginableQuantities quantities) {
        scoption.validateQuantities(validation, quantities);
        spoption.validateQuantities(validation, quantities);
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable, MarginingParameters param, MarginablePricing pricing,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        scoption.accumulateQuantities(quantities, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
        spoption.accumulateQuantities(quantities, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
    }

    @Override
    public void accumulatePolynomial(MarginingPolynomialAccumulator accumulator, double qty, double loanAvailable, MarginingParameters param,
        MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // With cash only, both legs are margined in full and no offset between them is taken.
        if (param.isCashOnly()) {
            scoption.accumulatePolynomial(accumulator, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
            spoption.accumulatePolynomial(accumulator, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
            return;
        }

        MarginableInstrument sc = composite.getMarginableInstrument(scoption.getIndex());
        // Each coefficient is the leg's multiplier divided by its contract size; it scales that
        // leg's component price into the premium compared below.
        double sc_coef = sc.getMultiplier() / sc.getContractSize();
        MarginableInstrument sp = composite.getMarginableInstrument(spoption.getIndex());
        double sp_coef = sp.getMultiplier() / sp.getContractSize();
        // Margins are taken for one unit with no loan, so the two legs are compared per unit.
        double mc = scoption.getMargin(1.0, 0, param, pricing, composite, coercedStrikeCalculator);
        double mp = spoption.getMargin(1.0, 0, param, pricing, composite, coercedStrikeCalculator);
        // margin the leg whose requirement plus the other leg's premium is the greater one
        if (!(mc + pricing.getComponentPrice(spoption.getIndex()) * sp_coef > mp + pricing.getComponentPrice(scoption.getIndex()) * sc_coef) && !Double.isNaN(mc)) {
            // The put side weighs at least as much, ties included: mc 500, mp 400, put price 2,
            // call price 3 and both coefficients 100 give 700 against 700, so the put is margined
            // and the call adds only its coefficient times qty.
            spoption.accumulatePolynomial(accumulator, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
            accumulator.addMarginCoef(scoption.getIndex(), sc_coef * qty);
        } else {
            // Reached when the call side is greater or mc is NaN; a NaN in mp instead makes the
            // comparison false and selects the put branch above.
            scoption.accumulatePolynomial(accumulator, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
            accumulator.addMarginCoef(spoption.getIndex(), sp_coef * qty);
        }
    }
}
