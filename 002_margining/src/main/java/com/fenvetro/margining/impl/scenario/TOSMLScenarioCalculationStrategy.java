/*
 * Computes scenario margin figures from the context stored by initialize, which must run before
 * any other method. Order and position equity are priced on a scratch position taken from the
 * context's pool, zeroed over the composite, filled, priced through MarginingUtil and returned to
 * the pool. An order's buying-power effect adds its scaled scenario risk to its equity plus cost,
 * the latter counted only when negative.
 */
package com.fenvetro.margining.impl.scenario;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginablePosition;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingUtil;
import com.fenvetro.margining.impl.ScenarioBasedMarginingResult;
import com.fenvetro.margining.kit.MarginablePositionFactory;
import com.fenvetro.margining.kit.MarginingAtomBase;

public class TOSMLScenarioCalculationStrategy implements ScenarioCalculationStrategy {
    /**
     * Null until initialize runs, so every context-reading method throws NullPointerException
     * before then.
     */
    protected ScenarioCalculationContext<? extends ScenarioBasedMarginingResult.Result> context;

    /**
     * Initializes this strategy with the given context
     * @return always true
     */
    @Override
    public boolean initialize(ScenarioCalculationContext<? extends ScenarioBasedMarginingResult.Result> context) {
        this.context = context;
        return true;
    }

    @Override
    public double calculateOrderEquity(int orderIndex, MarginablePricing pricing) {
        MarginablePositionFactory position = context.getPositionsPool().acquire();
        try {
            // Zeroing first clears whatever a previous user left in the pooled position before
            // only this order's mapped components are added.
            position.assignZero(context.getComposite());
            ScenarioBasedMarginingResult.addMappedToPosition(position, context.getMapping(),
                context.getOrder(orderIndex));
            return calculateEquity(position, pricing);
        } finally {
            // Released in finally so the pooled position goes back even when pricing throws.
            context.getPositionsPool().release(position);
        }
    }

    @Override
    public double calculateEquity(MarginablePosition position, MarginablePricing pricing) {
        return MarginingUtil.getPositionCost(position, pricing, false, true);
    }

    @Override
    public double calculateOrderCost(MarginingAtomBase orderCost, MarginingParameters parameters,
        MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        // Margin is taken at the order's maximum quantity and negated, making the cost a negative
        // contribution.
        double maxQty = orderCost.getMaxQuantity(orderCost.getOrder(), parameters, composite, coercedStrikeCalculator);
        return -orderCost.getMargin(maxQty, 0.0, parameters, pricing, composite, coercedStrikeCalculator);
    }

    @Override
    public double calculateEquity(MarginablePosition position, MarginablePricing pricing, int componentIndex) {
        // A zero quantity returns early and skips the instrument and price lookups.
        if (position.getCoercedComponentQuantity(componentIndex) == 0.0)
            return 0.0;
        MarginableInstrument mi = position.getMarginableInstrument(componentIndex);
        // Example: quantity 2, price 1.5, multiplier 100, contract size 100 gives 2 * 1.5 * 100 /
        // 100 = 3.0.
        return position.getCoercedComponentQuantity(componentIndex) * pricing.getComponentPrice(componentIndex)
            * mi.getMultiplier() / mi.getContractSize();
    }

    @Override
    public double estimatePositionEquity(MarginablePricing pricing) {
        MarginablePositionFactory position = context.getPositionsPool().acquire();
        try {
            position.assignZero(context.getComposite());
            // Copies the context's position into the zeroed scratch position so pricing never
            // touches the shared position itself.
            position.assign(context.getPosition());
            return calculateEquity(position, pricing);
        } finally {
            context.getPositionsPool().release(position);
        }
    }

    @Override
    public double calculateOrderBPEffect(int orderIndex, int scenarioIndex, MarginablePricing pricing,
        CoercedStrikeCalculator coercedStrikeCalculator) {
        double orderEquity = calculateOrderEquity(orderIndex, pricing);
        double orderRisk = calculateOrderRisk(orderIndex, scenarioIndex);
        // Parameters are passed as null here, so the order cost relies on the margin atom coping
        // without them.
        double orderCost = calculateOrderCost(context.getOrdersCost(orderIndex), null, pricing,
            context.getComposite(), coercedStrikeCalculator);
        // Example: risk -50, equity 30, cost -40 gives -50 + min(0, -10) = -60; with cost -10 the
        // sum is 20, clipped to 0, so the result is -50.
        return orderRisk + Math.min(0.0, orderEquity + orderCost);
    }

    @Override
    public double calculateOrderRisk(Integer orderIndex, int scenarioIndex) {
        return context.getRiskFinalMultiplier() * context.getOrdersResult(orderIndex).getRisk(scenarioIndex);
    }
}
