/*
 * Models a single long stock leg, the one atom here that also carries a margin loan.
 * accumulateQuantities consumes qty shares and, when loans are capped, books the part of the loan
 * that the available amount covers. accumulatePolynomial adds the initial-percentage underlying
 * term, the equity term and a liquidation threshold, and when the loan exceeds what is available
 * it shrinks the threshold and adds a free term. Both methods use getActualLoan, which finances
 * the share value above the initial percentage.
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

/**
 * Represents a single long stock position.
 */
public final class LongStockAtom extends MarginingAtomBase {
    private static final long serialVersionUID = -4732126157473283794L;
    /**
     * Shared atoms for indices below 4096; atoms for larger indices are built on each call.
     */
    private static final LongStockAtom[] instances = new LongStockAtom[4096];

    public static LongStockAtom getInstance(int lstock_index) {
        if (lstock_index >= instances.length)
            return new LongStockAtom(lstock_index);
        LongStockAtom atom = instances[lstock_index];
        if (atom == null)
            instances[lstock_index] = atom = new LongStockAtom(lstock_index);
        return atom;
    }

    private final int lstock_index;

    public LongStockAtom(int lstock_index) {
        this.lstock_index = lstock_index;
    }

    /**
     * Exposes the leg index to callers outside the class.
     */
    public int getIndex() {
        return lstock_index;
    }

    @Override
    public String getStrategyName() {
        return "LONG STOCK";
    }

    @Override
    public void acceptLegs(MarginingAtom.LegsVisitor lv) {
        lv.visitLeg(lstock_index);
    }

    @Override
    public void validateComposite(MarginingAtomBase.Validation v, MarginableComposite composite,
        MarginingParameters params, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Only the STOCK type passes.
        if (composite.getMarginableInstrument(lstock_index).getMarginableInstrumentType() !=
            MarginableInstrumentType.STOCK)
        {
            v.error(this, "Must be stock");
        }
    }

    @Override
    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {
        if (quantities.getCoercedComponentQuantity(lstock_index) < MarginingUtil.EPS)
            v.error(this, "Must be long");
    }

    @Override
    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty,
        double loanAvailable, MarginingParameters param, MarginablePricing pricing,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        quantities.addCoercedQuantity(lstock_index, -qty);
        // A loan is booked only when parameters and pricing are present and both the loan cap and
        // the available amount are finite.
        if (param != null && pricing != null && param.getMaxLongLoan() != Double.POSITIVE_INFINITY &&
            loanAvailable != Double.POSITIVE_INFINITY)
        {
            double actualLoan = getActualLoan(param, pricing, qty);
            // Books at most what is available: initial 0.5, price 40 and qty 100 give a loan of
            // 2000, which is capped to 1500 if only 1500 is left.
            quantities.addLoan(Math.min(loanAvailable, actualLoan));
        }
    }

    @Override
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty,
        double loanAvailable, MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Cash-only parameters get zero coefficients. param must be non-null here, and pricing is
        // read only when the loan cap is finite.
        if (param.isCashOnly()) {
            acc.addUnderlyingCoef(0);
            acc.addEquityCoef(0);
            acc.addLiqThresholdCoef(0);
        } else {
            acc.addUnderlyingCoef(param.getStockInitialPercentage() * qty);
            acc.addEquityCoef(qty);
            // Without a loan shortfall the threshold is the percentage gap on all shares: with
            // initial 0.5 and maintenance 0.25, (0.5 - 0.25) * 100 = 25.
            double liqThresholdCoef = (param.getStockInitialPercentage() - param.getStockMaintenancePercentage()) * qty;
            if (param.getMaxLongLoan() != Double.POSITIVE_INFINITY) {
                double actualLoan = getActualLoan(param, pricing, qty);
                // An infinite loanAvailable never enters this branch. With the numbers above and
                // 1500 available, the 500 shortfall becomes a free term and the threshold drops to
                // 0.25 * 1500 / (0.5 * 40) = 18.75.
                if (actualLoan > loanAvailable) {
                    acc.addFreeCoef(actualLoan - loanAvailable);
                    // The threshold covers only the shares the available loan finances: (initial -
                    // maintenance) * loanAvailable / ((1 - initial) * price).
                    liqThresholdCoef =
                        (param.getStockInitialPercentage() - param.getStockMaintenancePercentage()) * loanAvailable /
                        ((1 - param.getStockInitialPercentage()) * pricing.getUnderlyingPrice());
                }
            }
            acc.addLiqThresholdCoef(liqThresholdCoef);
        }
    }

    private double getActualLoan(MarginingParameters param, MarginablePricing pricing, double qty) {
        // The financed part of the position value, (1 - initial) * price * qty.
        return (1 - param.getStockInitialPercentage()) * pricing.getUnderlyingPrice() * qty;
    }
}
