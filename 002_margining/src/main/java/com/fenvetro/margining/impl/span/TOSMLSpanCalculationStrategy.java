/*
 * Computes SPAN margin pieces for a position and its orders by passing equity, order cost and
 * order risk to a scenario calculation strategy and adding a short-option minimum of its own.
 * initialize stores the context and scenario strategy that every other method reads, so it must be
 * called first.
 */
package com.fenvetro.margining.impl.span;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePosition;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.impl.ScenarioBasedMarginingResult;
import com.fenvetro.margining.impl.scenario.ScenarioCalculationContext;
import com.fenvetro.margining.impl.scenario.ScenarioCalculationStrategy;
import com.fenvetro.tos.math.TosMath;
import com.fenvetro.tos.util.SymbolUtil;

import static java.lang.Math.abs;

/**
 * SPAN calculation strategy used for TOSML.
 */
public class TOSMLSpanCalculationStrategy implements SpanCalculationStrategy {

    protected ScenarioCalculationContext<? extends ScenarioBasedMarginingResult.Result> context;
    protected ScenarioCalculationStrategy scenarioCalculationStrategy;

    /**
     * SPAN calculation strategy constructor
     */
    public TOSMLSpanCalculationStrategy() {
    }

    /**
     * Returns the scenario strategy's own initialization result, so a false there is passed back
     * unchanged.
     */
    @Override
    public boolean initialize(ScenarioCalculationContext<? extends ScenarioBasedMarginingResult.Result> context,
            ScenarioCalculationStrategy scenarioCalculationStrategy) {
        this.context = context;
        this.scenarioCalculationStrategy = scenarioCalculationStrategy;
        return scenarioCalculationStrategy.initialize(context);
    }

    @Override
    public double calculatePositionEquity(MarginablePricing pricing) {
        return scenarioCalculationStrategy.calculateEquity(context.getPosition(), pricing);
    }

    @Override
    public double calculatePositionMinimum(MarginablePricing pricing) {
        return calculateMinimum(context.getPosition(), pricing);
    }

    @Override
    public double calculateOrderEquity(int orderIndex, MarginablePricing pricing) {
        return scenarioCalculationStrategy.calculateOrderEquity(orderIndex, pricing);
    }

    /**
     * Only the order position is margined; the order itself is not read.
     */
    @Override
    public double calculateOrderMinimum(MarginableOrder order, MarginablePosition orderPosition, MarginablePricing pricing) {
        return calculateMinimum(orderPosition, pricing);
    }

    /**
     * Only short option components add to the minimum: shortOptionMinimum * deltaScalingFactor *
     * |quantity / contractSize|, returned negated. E.g. quantity -200, contract size 100, minimum
     * 50 and factor 1 give 100, returned as -100. Long options, futures and zero quantities add
     * nothing.
     */
    @Override
    public double calculateMinimum(MarginablePosition position, MarginablePricing pricing) {
        double minimum = 0;
        for (int i = 0; i < position.getComponentCount(); i++) {
            double qty = position.getCoercedComponentQuantity(i);
            if (qty != 0) {
                MarginableInstrument mi = position.getMarginableInstrument(i);
                if (SymbolUtil.isOptionSymbol(mi.getSymbol())) {
                    if (qty < 0) {
                        minimum += context.getCombinedCommodity().getShortOptionMinimum()
                                * context.getRiskArrayParameters().getDeltaScalingFactor()
                                * abs(qty / mi.getContractSize());
                    }
                }
            }
        }

        return -minimum;
    }

    @Override
    public void processRiskyOrder(MarginablePricing pricing, CoercedStrikeCalculator coercedStrikeCalculator,
                                  SpanMarginingResult.SpanResult totalResult, int orderIndex, int scenarioIndex) {
        double orderCost = scenarioCalculationStrategy.calculateOrderCost(context.getOrdersCost(orderIndex), null,
                pricing, context.getComposite(), coercedStrikeCalculator);
        double orderEquity = calculateOrderEquity(orderIndex, pricing);
        double orderRisk = scenarioCalculationStrategy.calculateOrderRisk(orderIndex, scenarioIndex);

        // An order whose cost plus equity is positive, and whose cost also exceeds its risk by
        // TosMath.compare or whose cost, equity and risk sum to a positive value, offsets its
        // equity through equity compensation. Any other order adds its cost to the risky orders
        // cost.
        if (TosMath.isPositive(orderCost + orderEquity)
                && (TosMath.compare(orderCost, orderRisk) == 1
                || TosMath.isPositive(orderCost + orderEquity + orderRisk))) {
            totalResult.setEquityCompensation(totalResult.getEquityCompensation() - orderEquity);
        } else {
            totalResult.setRiskyOrdersCost(totalResult.getRiskyOrdersCost() + orderCost);
        }
        // Order equity is added to the total in both branches.
        totalResult.setEquity(totalResult.getEquity() + orderEquity);
    }

}
