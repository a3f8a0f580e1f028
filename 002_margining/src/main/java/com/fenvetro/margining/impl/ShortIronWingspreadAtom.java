/*
 * Margins a short iron wingspread as two short verticals: one over legs #1 and #2, where #2 must
 * be a call, and one over legs #3 and #4, where #4 must be a put. Instances come from a static
 * cache keyed by the four leg indices, and the constructor gets both verticals from
 * ShortVerticalAtom's own factory. Leg visiting, validation and quantity accumulation delegate to
 * both verticals, and validateComposite then adds checks across the two. Quantity and polynomial
 * accumulation split the requested quantity between the verticals by the same rule. The polynomial
 * then comes from whichever vertical carries the larger margin.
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

public final class ShortIronWingspreadAtom extends MarginingAtomBase {
	private static final long serialVersionUID = -5749526658542583998L;

	/**
	 * Direct-mapped cache with one slot for each combination of four indices below 16, each index
	 * packed into four bits of the slot number.
	 */
	private static final ShortIronWingspreadAtom[] instances = new ShortIronWingspreadAtom[16 * 16 * 16 * 16];
	/**
	 * Hashed cache for every other combination; a colliding combination replaces the atom already
	 * in its slot, with no chaining.
	 */
	private static final ShortIronWingspreadAtom[] instances2 = new ShortIronWingspreadAtom[4093];

	public static ShortIronWingspreadAtom getInstance(int scoption_index, int lcoption_index, int spoption_index, int lpoption_index, CoercedStrikeCalculator coercedStrikeCalculator) {
		// OR-ing the indices stays below 16 only when every index fits in four bits, which keeps
		// the packed slot inside the 65536-entry table.
		boolean direct = (scoption_index | lcoption_index | spoption_index | lpoption_index) < 16;
		ShortIronWingspreadAtom[] cache = direct ? instances : instances2;
		// Indices 1, 2, 3, 4 pack into 0x1234 = 4660. Otherwise the indices form a base-239
		// polynomial reduced modulo 4093: indices 16, 0, 0, 0 give 16 × 239³ = 218430704, which is
		// slot 3666. Math.abs turns a negative remainder after int overflow into a valid slot.
		int index = direct 
			? (scoption_index << 12) | 
				  (lcoption_index << 8) | 
				  (spoption_index << 4) | 
				  lpoption_index
			:
			Math.abs((((scoption_index*239 + lcoption_index)*239 + spoption_index)*239 + lpoption_index)%cache.length);
		ShortIronWingspreadAtom atom = cache[index];
		// A slot is reused only when both verticals carry exactly the requested four indices; an
		// empty slot, or one held by another combination, gets a fresh atom.
		if (atom == null
			|| atom.cvertical.getShortIndex() != scoption_index
			|| atom.cvertical.getLongIndex() != lcoption_index
			|| atom.pvertical.getShortIndex() != spoption_index
			|| atom.pvertical.getLongIndex() != lpoption_index)
			cache[index] = atom = new ShortIronWingspreadAtom(scoption_index, lcoption_index, spoption_index, lpoption_index, coercedStrikeCalculator);
		return atom;
	}

	private final ShortVerticalAtom cvertical;
	private final ShortVerticalAtom pvertical;

	public ShortIronWingspreadAtom(int scoption_index, int lcoption_index, int spoption_index, int lpoption_index, CoercedStrikeCalculator coercedStrikeCalculator) {
		cvertical = ShortVerticalAtom.getInstance(scoption_index, lcoption_index, coercedStrikeCalculator);
		pvertical = ShortVerticalAtom.getInstance(spoption_index, lpoption_index, coercedStrikeCalculator);
	}

	public String getStrategyName() {
		return "SHORT IRON WINGSPREAD";
	}

	@Override
	public String getSpecificStrategyName(MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
		int sc = cvertical.getShortIndex();
		int lc = cvertical.getLongIndex();
		int sp = pvertical.getShortIndex();
		int lp = pvertical.getLongIndex();
		return "SHORT " + getWingspreadType(composite, sc, sp, lc, lp) + isUnbalanced(composite, coercedStrikeCalculator, sc, sp, lc, lp) + getWingspreadName(composite, coercedStrikeCalculator, sc, sp, lc, lp);
	}

	public void acceptLegs(MarginingAtom.LegsVisitor lv) {
		cvertical.acceptLegs(lv);
		pvertical.acceptLegs(lv);
	}

	/**
	 * Runs both verticals' own checks first, then checks option types, expirations and coerced
	 * strikes across the two verticals.
	 */
	public void validateComposite(MarginingAtomBase.Validation v, MarginableComposite composite, MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator) {
		cvertical.validateComposite(v, composite, params, coercedStrikeCalculator);
		pvertical.validateComposite(v, composite, params, coercedStrikeCalculator);
		MarginableInstrument sc = composite.getMarginableInstrument(cvertical.getShortIndex());
		MarginableInstrument lc = composite.getMarginableInstrument(cvertical.getLongIndex());
		MarginableInstrument sp = composite.getMarginableInstrument(pvertical.getShortIndex());
		MarginableInstrument lp = composite.getMarginableInstrument(pvertical.getLongIndex());
		double lcCoercedStrike = lc.getCoercedStrike(coercedStrikeCalculator);
		double spCoercedStrike = sp.getCoercedStrike(coercedStrikeCalculator);
		double lpCoercedStrike = lp.getCoercedStrike(coercedStrikeCalculator);
		double scCoercedStrike = sc.getCoercedStrike(coercedStrikeCalculator);
		if (lc.getMarginableInstrumentType().getOptionTypeFactor() <= 0)
			v.error(this, "#2 Must be call option");
		if (lp.getMarginableInstrumentType().getOptionTypeFactor() >= 0)
			v.error(this, "#4 Must be put option");
		if (sc.getExpirationDayId() != sp.getExpirationDayId())
			v.error(this, "#1 and #3 must expire on the same day");
		// The shape is rejected when the #2 strike sits at least EPS below the #3 strike and the
		// #4 strike sits at least EPS above the #1 strike.
		if ((lcCoercedStrike <= spCoercedStrike - MarginingUtil.EPS)
			&& (lpCoercedStrike >= scCoercedStrike + MarginingUtil.EPS))
			v.error(this, "Iron Wingspread is not recognized");
		// The stricter rules below apply only when parameters are supplied and they deny
		// unbalanced positions.
		if (params != null && params.isDenyUnbalanced()) {
			// This fails only when neither vertical has both legs on one expiration day; one
			// matching pair is enough.
			if (sc.getExpirationDayId() != lc.getExpirationDayId() && sp.getExpirationDayId() != lp.getExpirationDayId())
				v.error(this, "Either #1 and #2 or #3 and #4 must expire on the same day");
			if (Math.abs(scCoercedStrike - lpCoercedStrike) < MarginingUtil.EPS && Math.abs(spCoercedStrike - lcCoercedStrike) < MarginingUtil.EPS)
				return; // strikes coincide pairwise, nothing more to check
			// Past the early return, the #1 strike must not lie more than EPS below the #3 strike.
			// Both wings must also have the same coerced strike distance within EPS: widths 5 and
			// 5 pass, while 5 and 2.5 fail.
			if (scCoercedStrike < spCoercedStrike - MarginingUtil.EPS)
				v.error(this, "Iron Wingspread is not recognized");
			if (Math.abs(
				getCoercedStrikeDist(composite, coercedStrikeCalculator, cvertical.getShortIndex(), cvertical.getLongIndex())
					- getCoercedStrikeDist(composite, coercedStrikeCalculator, pvertical.getShortIndex(), pvertical.getLongIndex())) > MarginingUtil.EPS)
				v.error(this, "Iron butterflies must have wings of the same size");
		}
	}

	public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
		cvertical.validateQuantities(v, quantities);
		pvertical.validateQuantities(v, quantities);
	}

	/**
	 * True when the #1 strike lies more than EPS below the #3 strike, for example 95 against 100;
	 * strikes equal within EPS do not count.
	 */
	private boolean isOverlapping(MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
		return composite.getMarginableInstrument(cvertical.getShortIndex()).getCoercedStrike(coercedStrikeCalculator) <
			composite.getMarginableInstrument(pvertical.getShortIndex()).getCoercedStrike(coercedStrikeCalculator) - MarginingUtil.EPS;
	}

	public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
		// Overlapping strikes, or denied unbalanced positions, give each vertical the full
		// quantity. Otherwise each vertical gets qty divided by its own coerced strike distance,
		// so qty 10 with a call width of 5 and a put width of 2 yields 2 and 5.
		double qc, qp;
		if (isOverlapping(composite, coercedStrikeCalculator)) {
			qc = qty;
			qp = qty;
		} else if (param != null && param.isDenyUnbalanced()) {
			qc = qty;
			qp = qty;
		} else {
			qc = qty / cvertical.getCoercedStrikeDistance(composite, coercedStrikeCalculator);
			qp = qty / pvertical.getCoercedStrikeDistance(composite, coercedStrikeCalculator);
		}
		cvertical.accumulateQuantities(quantities, qc, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
		pvertical.accumulateQuantities(quantities, qp, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
	}

	public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
		double qc, qp;
		if (isOverlapping(composite, coercedStrikeCalculator)) {
			qc = qty;
			qp = qty;
		} else if (param != null && param.isDenyUnbalanced()) {
			qc = qty;
			qp = qty;
		} else {
			qc = qty / cvertical.getCoercedStrikeDistance(composite, coercedStrikeCalculator);
			qp = qty / pvertical.getCoercedStrikeDistance(composite, coercedStrikeCalculator);
		}
		// Both margins are taken at the absolute split quantity with no loan, and only the
		// vertical with the larger margin adds its polynomial. A NaN call margin picks the call
		// side, and a tie picks the put side.
		double mc = cvertical.getMargin(Math.abs(qc), 0, param, pricing, composite, coercedStrikeCalculator);
		double mp = pvertical.getMargin(Math.abs(qp), 0, param, pricing, composite, coercedStrikeCalculator);
		if (mc > mp || Double.isNaN(mc))
			cvertical.accumulatePolynomial(acc, qc, 0, param, pricing, composite, coercedStrikeCalculator);
		else
			pvertical.accumulatePolynomial(acc, qp, 0, param, pricing, composite, coercedStrikeCalculator);
	}
}
