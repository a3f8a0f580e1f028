/*
 * Margins one short stock leg. Instances are cached per leg index, validation requires a stock
 * instrument held short, and quantities go straight to the leg. accumulatePolynomial picks a flat,
 * price-equal or percentage-of-price margin by price tier, written as coefficients on illegal
 * shares, free term, underlying price, equity and liquidation threshold, each scaled by qty.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginableQuantities;
import com.fenvetro.margining.MarginableQuantitiesAccumulator;
import com.fenvetro.margining.MarginingAtom;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingPolynomialAccumulator;
import com.fenvetro.margining.MarginingUtil;
import com.fenvetro.margining.kit.MarginingAtomBase;

public final class ShortStockAtom extends MarginingAtomBase {
    private static final long serialVersionUID = -6176399124942943128L;

    /**
     * Leg indices of 4096 or more bypass this cache and get a fresh instance.
     */
    private static final ShortStockAtom[] instances = new ShortStockAtom[4096];

    public static ShortStockAtom getInstance(int sstock_index) {
		if (sstock_index >= instances.length)
			return new ShortStockAtom(sstock_index);
		ShortStockAtom instance = instances[sstock_index];
		if (instance == null)
			instances[sstock_index] = instance = new ShortStockAtom(sstock_index);
		return instance;
    }

    private final int sstock_index;

    public ShortStockAtom(int sstock_index) {
		this.sstock_index = sstock_index;
    }

    public int getIndex() {
		return sstock_index;
    }

    public String getStrategyName() {
		return "SHORT STOCK";
    }

    public void acceptLegs(MarginingAtom.LegsVisitor lv) {
		lv.visitLeg(sstock_index);
    }

    public void validateComposite(MarginingAtomBase.Validation v, MarginableComposite composite, MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator) {
		if (composite.getMarginableInstrument(sstock_index).getMarginableInstrumentType() != MarginableInstrumentType.STOCK)
			v.error(this, "Must be stock");
    }

    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
		if (quantities.getCoercedComponentQuantity(sstock_index) > -MarginingUtil.EPS)
			v.error(this, "Must be short");
    }

    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
		quantities.addCoercedQuantity(sstock_index, qty);
    }

    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
		double ic, fc, uc, ec, ltc;
		if (param.isCashOnly()) {
			ic = 1;
			fc = 0;
			uc = 0;
			ec = 0;
			ltc = 0;
		} else {
			double underlying_price = pricing.getUnderlyingPrice();
			double m;
			// A position worth more than the maximum short loan counts wholly as illegal shares,
			// and the infinite m keeps the percentage rule below from replacing that.
			if (qty * underlying_price > param.getMaxShortLoan()) {
				m = Double.POSITIVE_INFINITY;
				ic = 1;
				fc = 0;
				uc = 0;
				ec = 0;
				ltc = 0;
			} else if (underlying_price < param.getStockPriceB()) {
				if (underlying_price < param.getStockFixedB()) {
					m = param.getStockFixedB();
					ic = 0;
					fc = param.getStockFixedB();
					uc = 0;
					ec = -1;
					ltc = 0;
				} else {
					m = underlying_price;
					ic = 0;
					fc = 0;
					uc = 1;
					ec = -1;
					ltc = 0;
				}
			} else if (underlying_price < param.getStockPriceA()) {
				m = param.getStockFixedA();
				ic = 0;
				fc = param.getStockFixedA();
				uc = 0;
				ec = -1;
				ltc = 0;
			} else {
				m = 0;
				ic = 0;
				fc = 0;
				uc = 0;
				ec = -1;
				ltc = 0;
			}

			// The initial percentage of the price wins whenever it exceeds the tiered amount, and
			// the liquidation threshold then carries the gap between the initial and maintenance
			// percentages. A price of 100 with initial 0.5 and maintenance 0.3 gives m = 50, uc =
			// 0.5 and ltc = 0.2.
			if (m < param.getStockInitialPercentage() * underlying_price) {
				m = param.getStockInitialPercentage() * underlying_price;
				ic = 0;
				fc = 0;
				uc = param.getStockInitialPercentage();
				ec = -1;
				ltc = param.getStockInitialPercentage() - param.getStockMaintenancePercentage();
			}
		}

		acc.addIllegalSharesCoef(ic * qty);
		acc.addFreeCoef(fc * qty);
		acc.addUnderlyingCoef(uc * qty);
		acc.addEquityCoef(ec * qty);
		acc.addLiqThresholdCoef(ltc * qty);
    }
}
