/*
 * Order atom that names its strategy as riskless and adds no cost terms, so only the base class's
 * leg quantity adjustments remain.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingPolynomialAccumulator;

final class OrderRisklessAtom extends OrderAtomBase {
    private static final long serialVersionUID = -6533187483927445102L;

    public OrderRisklessAtom(MarginableOrder order, MarginableMapping mapping) {
        super(order, mapping);
    }

    public String getStrategyName() {
        // The "RISKLESS" prefix sets it apart from the "COST OF" name that other order atoms
        // inherit.
        return "RISKLESS " + order;
    }

    /**
     * Contributes neither a free nor a margin coefficient for any qty or pricing.
     */
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable,
        MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
    }
}
