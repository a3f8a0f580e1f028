/*
 * Order atom that charges the order's limit cost as one fixed amount, scaled by the atom quantity.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingPolynomialAccumulator;

public final class OrderLimitAtom extends OrderAtomBase {
    private static final long serialVersionUID = -6457859732532423102L;

    public OrderLimitAtom(MarginableOrder order, MarginableMapping mapping) {
        super(order, mapping);
    }

    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable,
        MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Adds qty times the limit cost to the free coefficient. For example, qty 0.5 and a limit
        // cost of 2000 add 1000. A NaN limit cost would carry into the accumulator.
        acc.addFreeCoef(qty * order.getLimitCost(coercedStrikeCalculator));
    }
}
