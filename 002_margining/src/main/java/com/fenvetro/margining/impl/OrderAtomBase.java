/*
 * Common part of the margining atoms that stand for one order. The constructor maps each order leg
 * to a component index through the mapping, and those indices are reused when reporting legs and
 * adding quantities. Subclasses supply accumulatePolynomial, which decides what cost terms the
 * order adds. The validation hooks do nothing, and the maximum quantity is the order's working
 * fraction.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginableQuantities;
import com.fenvetro.margining.MarginableQuantitiesAccumulator;
import com.fenvetro.margining.MarginingAtom;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.kit.MarginingAtomBase;

/**
 * Base class for margining atoms for orders.
 */
abstract class OrderAtomBase extends MarginingAtomBase {
    private static final long serialVersionUID = 5552914471722550575L;

    private static final int[] LEGS0 = new int[0];
    /**
     * Shared one-element leg arrays for component indices 0 through 255, so single-leg orders with
     * such an index allocate nothing. Many atoms may hold the same array, so leg_index must never
     * be written to.
     */
    private static final int[][] LEGS1 = new int[256][];
    static {
        for (int i = 0; i < LEGS1.length; i++)
            LEGS1[i] = new int[] { i };
    }

    protected final MarginableOrder order;
    protected final int[] leg_index;

    public OrderAtomBase(MarginableOrder order, MarginableMapping mapping) {
        this.order = order;
        int n = order.getComponentCount();
        if (n == 0) {
            leg_index = LEGS0;
        } else
        if (n == 1) {
            int index = mapping.getComponentIndex(order.getMarginableInstrument(0));
            // Indices of 256 or more fall outside the shared table and get their own array.
            leg_index = index < LEGS1.length ? LEGS1[index] : new int[] { index };
        } else {
            leg_index = new int[n];
            for (int i = 0; i < n; i++)
                leg_index[i] = mapping.getComponentIndex(order.getMarginableInstrument(i));
        }
    }

    public MarginableOrder getOrder() {
        return order;
    }

    public void validateComposite(MarginingAtomBase.Validation v, MarginableComposite composite, MarginingParameters params,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
    }

    public void validateQuantities(MarginingAtomBase.Validation v, MarginableQuantities quantities) {}

    public String getStrategyName() {
        return "COST OF " + order;
    }

    public double getMaxQuantity(MarginableQuantities quantities, MarginingParameters param,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        return order.getWorkingFraction();
    }

    public void acceptLegs(MarginingAtom.LegsVisitor lv) {
        for (int i = 0; i < leg_index.length; i++)
            lv.visitLeg(leg_index[i]);
    }

    public void accumulateQuantities(MarginableQuantitiesAccumulator quantities, double qty, double loanAvailable,
        MarginingParameters param, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Each leg's component receives its order quantity scaled by -qty. For example, qty 0.5
        // with a leg quantity of 200 adds -100 to that leg's component.
        for (int i = 0; i < leg_index.length; i++)
            quantities.addCoercedQuantity(leg_index[i], -qty * order.getCoercedComponentQuantity(i));
    }
}
