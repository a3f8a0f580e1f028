/*
 * Margin atom that pairs a long stock leg with a short call option. The stock side is handled by a
 * cached LongStockAtom, and validation and quantity work are passed on to it before the call's own
 * checks. When the call's coerced strike is below the underlying price, the loan and the
 * polynomial terms are computed from the strike. Otherwise the polynomial comes wholly from the
 * stock atom. getInstance caches atoms in a direct 4096-slot array or a 4093-slot hashed array.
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
 * The atom for a long stock position covered by a short call option.
 */
final class LongCallCoveredAtom extends MarginingAtomBase {
    private static final long serialVersionUID = -3721884390103811927L;

    private static final LongCallCoveredAtom[] instances = new LongCallCoveredAtom[64 * 64];
    private static final LongCallCoveredAtom[] instances2 = new LongCallCoveredAtom[4093]; // prime number

    public static LongCallCoveredAtom getInstance(int lstock_index, int scoption_index) {
        // Two indices below 64 pack into 12 bits: (3, 5) maps to (3 << 6) | 5 = 197. Larger
        // indices hash instead: (70, 80) gives (70 * 239 + 80) % 4093 = 16810 % 4093 = 438.
        boolean direct = (lstock_index | scoption_index) < 64;
        LongCallCoveredAtom[] cache = direct ? instances : instances2;
        int index = direct ? (lstock_index << 6) | scoption_index : Math.abs((lstock_index * 239 + scoption_index) % cache.length);
        LongCallCoveredAtom atom = cache[index];
        // The stock index is held only inside the LongStockAtom, so a cache hit is checked through
        // lstock.getIndex().
        if (atom == null || atom.lstock.getIndex() != lstock_index || atom.scoption_index != scoption_index)
            cache[index] = atom = new LongCallCoveredAtom(lstock_index, scoption_index);
        return atom;
    }

    private final LongStockAtom lstock;
    private final int scoption_index;

    public LongCallCoveredAtom(int lstock_index, int scoption_index) {
        lstock = LongStockAtom.getInstance(lstock_index);
        this.scoption_index = scoption_index;
    }

    public String getStrategyName() {
        return "LONG CALL COVERED";
    }

    public void acceptLegs(MarginingAtom.LegsVisitor visitor) {
        lstock.acceptLegs(visitor);
        visitor.visitLeg(scoption_index);
    }

    public void validateComposite(Validation validation, MarginableComposite composite,
        MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        MarginableInstrument sc = composite.getMarginableInstrument(scoption_index);
        lstock.validateComposite(validation, composite, params, coercedStrikeCalculator);
        // Only a positive option type factor passes as a call; puts and non-options with factor
        // zero or below are rejected.
        if (sc.getMarginableInstrumentType().getOptionTypeFactor() <= 0)
            validation.error(this, "Must be call option");
    }

    public void validateQuantities(Validation validation, MarginableQuantities quantities) {
        lstock.validateQuantities(validation, quantities);
        if (quantities.getCoercedComponentQuantity(scoption_index) > -MarginingUtil.EPS)
            validation.error(this, "Must be short option");
    }

    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable, MarginingParameters param,
        MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Replacing the loan needs both parameters and pricing, a finite maximum long loan and a
        // finite loanAvailable. With initial percentage 0.5, strike 40 and qty 100, the new loan
        // is (1 - 0.5) * 40 * 100 = 2000.
        if (param != null && pricing != null && param.getMaxLongLoan() != Double.POSITIVE_INFINITY && loanAvailable != Double.POSITIVE_INFINITY) {
            // check that call strike is lower than underlying price
            MarginableInstrument sc = composite.getMarginableInstrument(scoption_index);
            double coerced_strike = sc.getCoercedStrike(coercedStrikeCalculator);
            double underlying_price = pricing.getUnderlyingPrice();
            if (coerced_strike < underlying_price) {
                // Strike is lower than underlying price: use the loan supported by the strike.
                loanAvailable = getActualLoan(param, coerced_strike, qty);
            }
        }
        lstock.accumulateQuantities(quantities, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
        // The option leg is added with +qty, the opposite sign to the short quantity that
        // validateQuantities requires.
        quantities.addCoercedQuantity(scoption_index, qty);
    }

    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable, MarginingParameters param,
        MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Unlike the accumulateQuantities path, pricing is used below without a null check, and
        // params must not be null either.
        if (param.isCashOnly())
            return; // all coefficients are zero
        MarginableInstrument sc = composite.getMarginableInstrument(scoption_index);
        double coerced_strike = sc.getCoercedStrike(coercedStrikeCalculator);
        double underlying_price = pricing.getUnderlyingPrice();
        if (coerced_strike < underlying_price) {
            // With initial 0.5, strike 40 and qty 100, the free term is (0.5 - 1) * 40 * 100 =
            // -2000, and qty is added to both the underlying and equity terms.
            acc.addFreeCoef((param.getStockInitialPercentage() - 1) * coerced_strike * qty);
            acc.addUnderlyingCoef(qty);
            acc.addEquityCoef(qty);
            double liqThresholdCoef = (param.getStockInitialPercentage() - param.getStockMaintenancePercentage()) * qty;
            // Example: the actual loan is 2000 and 1500 is available, so the free term gains 500.
            // With maintenance 0.25 and price 50, the threshold becomes 0.25 * 1500 / (0.5 * 50) =
            // 15 instead of 0.25 * 100 = 25.
            if (param.getMaxLongLoan() != Double.POSITIVE_INFINITY && loanAvailable != Double.POSITIVE_INFINITY) {
                // Process loan usage
                double actualLoan = getActualLoan(param, coerced_strike, qty);
                // The shortfall is charged to the free part, and the new threshold covers only the
                // shares the available loan finances: (initial - maintenance) * loanAvailable /
                // ((1 - initial) * price).
                if (actualLoan > loanAvailable) {
                    // Loan used is larger than loan available -- process difference with freePart
                    acc.addFreeCoef(actualLoan - loanAvailable);
                    // recompute liquidation threshold from the loan available
                    liqThresholdCoef = (param.getStockInitialPercentage() - param.getStockMaintenancePercentage()) * loanAvailable
                        / ((1 - param.getStockInitialPercentage()) * pricing.getUnderlyingPrice());
                }
            }
            acc.addLiqThresholdCoef(liqThresholdCoef);
        } else {
            // do sub-atom "long stock" transformation
            lstock.accumulatePolynomial(acc, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
        }
    }

    /**
     * The part of the strike value that is financed, with the strike standing in for the stock
     * price.
     */
    private static double getActualLoan(MarginingParameters param, double coerced_strike, double qty) {
        return (1 - param.getStockInitialPercentage()) * coerced_strike * qty;
    }
}
