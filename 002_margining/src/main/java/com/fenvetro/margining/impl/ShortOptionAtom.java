/*
 * Margins one naked short option leg. Instances are cached per leg index, validation requires an
 * option held short, and quantity accumulation adds the quantity to that leg. accumulatePolynomial
 * expresses the margin as illegal-share, free, underlying-price and per-leg margin coefficients,
 * chosen by cash-only, no-naked or percentage rules.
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

final class ShortOptionAtom extends MarginingAtomBase {
    private static final long serialVersionUID = 3233754256071598274L;

    /**
     * Indexed directly by leg index; indices of 4096 or more bypass the cache and get a new
     * instance on each call.
     */
    private static final ShortOptionAtom[] instances = new ShortOptionAtom[4096];

    public static ShortOptionAtom getInstance(int soption_index) {
		if (soption_index >= instances.length)
			return new ShortOptionAtom(soption_index);
		ShortOptionAtom instance = instances[soption_index];
		if (instance == null)
			instances[soption_index] = instance = new ShortOptionAtom(soption_index);
		return instance;
    }

    private final int soption_index;

    public ShortOptionAtom(int soption_index) {
		this.soption_index = soption_index;
    }

    public int getIndex() {
		return soption_index;
    }

    public String getStrategyName() {
		return "SHORT OPTION";
    }

    public void acceptLegs(MarginingAtom.LegsVisitor lv) {
		lv.visitLeg(soption_index);
    }

    public void validateComposite(MarginingAtomBase.Validation v, MarginableComposite composite, MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator) {
		MarginableInstrument s = composite.getMarginableInstrument(soption_index);
		if (s.getMarginableInstrumentType().getOptionTypeFactor() == 0)
			v.error(this, "Must be option");
    }

    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
		// A leg counts as short only when its coerced quantity is below -EPS; zero or positive
		// fails.
		if (quantities.getCoercedComponentQuantity(soption_index) > -MarginingUtil.EPS)
			v.error(this, "Must be short");
    }

    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
		quantities.addCoercedQuantity(soption_index, qty);
    }

    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
		MarginableInstrument s = composite.getMarginableInstrument(soption_index);
		double s_coerced_strike = s.getCoercedStrike(coercedStrikeCalculator);
		boolean is_put = s.getMarginableInstrumentType().getOptionTypeFactor() < 0;

		double ic, fc, uc, mc;
		// Under cash-only rules a short call counts as illegal shares, while a short put is
		// secured by its full strike as a free term.
		if (param.isCashOnly()) {
			ic = is_put ? 0 : 1;
			fc = is_put ? s_coerced_strike : 0;
			uc = 0;
			mc = 0;
		} else if (param.isNoNaked()) {
			ic = 1;
			fc = 0;
			uc = 0;
			mc = 0;
		} else {
			// Margin starts at percentage A of the underlying and is reduced by any
			// out-of-the-money amount, while fc and uc carry the same amount as a constant plus a
			// multiple of the price. With A at 0.2, an underlying of 100 and a call at 110, m = 20
			// - 10 = 10, and fc + uc × 100 = -110 + 1.2 × 100 = 10.
			double underlying_price = pricing.getUnderlyingPrice();
			double m = param.getOptionPercentageA() * underlying_price;
			ic = 0;
			fc = 0;
			uc = param.getOptionPercentageA();
			if (!is_put && s_coerced_strike > underlying_price) { // Out of the money.
				m -= (s_coerced_strike - underlying_price);
				fc -= s_coerced_strike;
				uc += 1;
			} else if (is_put && s_coerced_strike < underlying_price) {
				m -= (underlying_price - s_coerced_strike);
				fc += s_coerced_strike;
				uc -= 1;
			}
			// The floor is percentage B of the underlying for calls and of the strike for puts,
			// and a floor that wins replaces the coefficients. A put at 90 with B at 0.1 and m at
			// 10 keeps 10, because 9 is lower.
			if (!is_put && m < param.getOptionPercentageB() * underlying_price) {
				m = param.getOptionPercentageB() * underlying_price; // Minimum percentage margin.
				fc = 0;
				uc = param.getOptionPercentageB();
			} else if (is_put && m < param.getOptionPercentageB() * s_coerced_strike) {
				m = param.getOptionPercentageB() * s_coerced_strike; // Minimum percentage margin.
				fc = m;
				uc = 0;
			}
			// The fixed option minimum is spread over the contract size; when it wins it becomes a
			// pure constant term.
			if (m < param.getOptionFixed() / s.getContractSize()) {
				m = param.getOptionFixed() / s.getContractSize(); // Absolute minimum margin.
				fc = m;
				uc = 0;
			}
			// The per-leg margin coefficient is the multiplier divided by the contract size.
			mc = s.getMultiplier() / s.getContractSize();
		}
		acc.addIllegalSharesCoef(ic * qty);
		acc.addFreeCoef(fc * qty);
		acc.addUnderlyingCoef(uc * qty);
		acc.addMarginCoef(soption_index, mc * qty);
    }
}
