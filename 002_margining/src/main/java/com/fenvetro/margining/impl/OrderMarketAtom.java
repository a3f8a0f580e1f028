/*
 * Order atom that prices each leg at market: the cost goes into margin coefficients on the legs'
 * components rather than into a fixed amount.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingPolynomialAccumulator;

public final class OrderMarketAtom extends OrderAtomBase {
    private static final long serialVersionUID = -6533169593864645102L;

    public OrderMarketAtom(MarginableOrder order, MarginableMapping mapping) {
        super(order, mapping);
    }

    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, double qty, double loanAvailable,
        MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        int n = order.getComponentCount();
        // leg_index was filled in the same leg order in the constructor, so position i here
        // matches leg i. Each leg adds qty × leg quantity / contract size × multiplier on its
        // component. For example, qty 1, quantity 200, contract size 100 and multiplier 100 give
        // 200.
        for (int i = 0; i < n; i++) {
            MarginableInstrument ins = order.getMarginableInstrument(i);
            acc.addMarginCoef(leg_index[i],
                    qty * order.getCoercedComponentQuantity(i) / ins.getContractSize() * ins.getMultiplier());
        }
    }
}
