/*
 * Contract for pricing equity, cost, risk and buying-power effect of a position and its orders
 * within one scenario calculation. WorstRiskSelector initializes an implementation with the shared
 * context, then asks it for per-order effects and position equity for each scenario.
 */
package com.fenvetro.margining.impl.scenario;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginablePosition;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.impl.ScenarioBasedMarginingResult;
import com.fenvetro.margining.kit.MarginingAtomBase;

public interface ScenarioCalculationStrategy {

    /**
     * Binds the strategy to the context; WorstRiskSelector treats a false result as failed
     * initialization.
     */
    boolean initialize(ScenarioCalculationContext<? extends ScenarioBasedMarginingResult.Result> context);

    double calculateOrderEquity(int orderIndex, MarginablePricing pricing);

    double calculateEquity(MarginablePosition position, MarginablePricing pricing);

    double calculateOrderCost(MarginingAtomBase orderCost, MarginingParameters parameters, MarginablePricing pricing,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator);

    double calculateEquity(MarginablePosition position, MarginablePricing pricing, int componentIndex);

    double estimatePositionEquity(MarginablePricing pricing);

    /**
     * The order index refers to the context's orders list; TOSMLWorstRiskSelector passes scenario
     * indexes from zero up to the scenario count minus one.
     */
    double calculateOrderBPEffect(int orderIndex, int scenarioIndex, MarginablePricing pricing,
        CoercedStrikeCalculator coercedStrikeCalculator);

    double calculateOrderRisk(Integer orderIndex, int scenarioIndex);
}
