/*
 * Order atom whose accumulatePolynomial adds no terms, so this order affects margining only
 * through the leg quantities that the base class adjusts.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingPolynomialAccumulator;

public final class OrderFutureAtom extends OrderAtomBase {
    private static final long serialVersionUID = -6457859732532423102L;

    public OrderFutureAtom(MarginableOrder order, MarginableMapping mapping) {
        super(order, mapping);
    }

    /**
     * Adds neither a free nor a margin coefficient, whatever the qty, pricing or parameters.
     */
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable,
        MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
    }
}
