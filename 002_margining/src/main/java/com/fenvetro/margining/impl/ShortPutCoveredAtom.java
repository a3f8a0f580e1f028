/*
 * Margins a short stock position paired with a short put. The stock side is a cached
 * ShortStockAtom whose checks, quantities and polynomial are reused. The put leg is handled here:
 * it must be a put held short, it gets the same quantity as the stock, and its in-the-money amount
 * is added to the polynomial. Instances come from a static cache keyed by the two leg indices.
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

final class ShortPutCoveredAtom extends MarginingAtomBase {
    private static final long serialVersionUID = -2531231057611426020L;

    /**
     * Direct-mapped slots for index pairs below 64, each index packed into six bits, giving slots
     * 0 to 4095.
     */
    private static final ShortPutCoveredAtom[] instances = new ShortPutCoveredAtom[4096];
    /**
     * Hashed slots for every other pair; a collision overwrites the atom already in the slot.
     */
    private static final ShortPutCoveredAtom[] instances2 = new ShortPutCoveredAtom[4093];

    public static ShortPutCoveredAtom getInstance(int sstock_index, int spoption_index, CoercedStrikeCalculator coercedStrikeCalculator) {
		boolean direct = (sstock_index | spoption_index) < 64;
		ShortPutCoveredAtom[] cache = direct ? instances : instances2;
		// Stock 2 and put 5 give slot 2 × 64 + 5 = 133. Larger pairs hash as stock × 239 + put
		// modulo 4093, and Math.abs covers negative remainders after int overflow.
		int index = direct
				? (sstock_index << 6) |
					  spoption_index
				:
				Math.abs((sstock_index*239 + spoption_index)%cache.length);
		ShortPutCoveredAtom atom = cache[index];
		// An atom is reused only when both of its stored indices match the request; otherwise the
		// slot gets a fresh atom.
		if (atom == null
			|| atom.sstock.getIndex() != sstock_index
			|| atom.spoption_index != spoption_index)
			cache[index] = atom = new ShortPutCoveredAtom(sstock_index, spoption_index, coercedStrikeCalculator);
		return atom;
    }

    private final ShortStockAtom sstock;
    private final int spoption_index;
    private final CoercedStrikeCalculator coercedStrikeCalculator;

    public ShortPutCoveredAtom(int sstock_index, int spoption_index, CoercedStrikeCalculator coercedStrikeCalculator) {
		sstock = ShortStockAtom.getInstance(sstock_index);
		this.spoption_index = spoption_index;
		this.coercedStrikeCalculator = coercedStrikeCalculator;
    }

    public String getStrategyName() {
		return "SHORT PUT COVERED";
    }

    public void acceptLegs(MarginingAtom.LegsVisitor lv) {
		sstock.acceptLegs(lv);
		lv.visitLeg(spoption_index);
    }

    public void validateComposite(MarginingAtomBase.Validation v, MarginableComposite composite, MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator) {
		MarginableInstrument sp = composite.getMarginableInstrument(spoption_index);
		sstock.validateComposite(v, composite, params, coercedStrikeCalculator);
		if (sp.getMarginableInstrumentType().getOptionTypeFactor() >= 0)
			v.error(this, "Must be put option");
    }

    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
		sstock.validateQuantities(v, quantities);
		if (quantities.getCoercedComponentQuantity(spoption_index) > -MarginingUtil.EPS)
			v.error(this, "Must be short option");
    }

    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
		sstock.accumulateQuantities(quantities, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
		// Stock and put receive the same quantity, one put for each unit of short stock.
		quantities.addCoercedQuantity(spoption_index, qty);
    }

    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
		// Under cash-only rules the whole position counts as illegal shares, and the stock's
		// polynomial is not added.
		if (param.isCashOnly())
			acc.addIllegalSharesCoef(qty);
		else {
			sstock.accumulatePolynomial(acc, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
			MarginableInstrument sp = composite.getMarginableInstrument(spoption_index);
			double coerced_strike = sp.getCoercedStrike(coercedStrikeCalculator);
			double underlying_price = pricing.getUnderlyingPrice();
			// An in-the-money put adds its intrinsic value, (strike - underlying) × qty, as a
			// strike term and a negative underlying term: strike 50 with price 45 adds 5 per unit.
			// At or out of the money, only the stock's own terms remain.
			if (coerced_strike > underlying_price) {
				acc.addFreeCoef(coerced_strike * qty);
				acc.addUnderlyingCoef(-qty);
			}
		}
    }
}
