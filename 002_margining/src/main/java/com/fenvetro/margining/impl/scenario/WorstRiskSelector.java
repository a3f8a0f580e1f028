package com.fenvetro.margining.impl.scenario;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.RisklessStrategy;
import com.fenvetro.margining.impl.ScenarioBasedMarginingResult;
import com.fenvetro.util.IntMap;

import java.util.Set;

/**
 * Base for choosing the scenario with the worst combined position-and-orders figure. Initialize
 * must succeed before getWorstRiskAt is used, because that method reads both fields.
 */
public abstract class WorstRiskSelector {
    protected ScenarioCalculationContext<? extends ScenarioBasedMarginingResult.Result> context;
    protected ScenarioCalculationStrategy calculationStrategy;

    /**
     * Initializes the instance of WorstRiskSelector
     *
     * @return true if initialized correctly, false if not
     */
    public boolean initialize(ScenarioCalculationContext<? extends ScenarioBasedMarginingResult.Result> context,
        ScenarioCalculationStrategy calculationStrategy) {
        // Both fields are assigned before the strategy's initialize runs, so they stay set even
        // when false is returned.
        this.context = context;
        this.calculationStrategy = calculationStrategy;
        if (!calculationStrategy.initialize(context))
            return false;
        return true;
    }

    /**
     * Calculates the risk at given scenario index
     *
     * @param scenarioIndex scenario for risk calculation
     * @param pricing pricing to be used for risk calculation
     * @param coercedStrikeCalculator calculator passed to risky order selection and order calculations
     * @return total position risk including orders risks
     */
    public double getWorstRiskAt(int scenarioIndex, MarginablePricing pricing,
        CoercedStrikeCalculator coercedStrikeCalculator, RisklessStrategy risklessStrategy) {
        // Only orders the riskless strategy marks as risky for this scenario contribute. The map
        // keys are passed on as order indexes into the context's orders.
        IntMap<MarginableOrder> riskyByOrderIndex = risklessStrategy.selectRiskyOrders(context.getOrders(),
            coercedStrikeCalculator, scenarioIndex);
        Set<Integer> riskyOrdersIndexes = riskyByOrderIndex.keySet();
        // An empty key set sums to 0.0.
        double riskyOrdersBpe = riskyOrdersIndexes.stream()
            .mapToDouble(orderIndex -> calculationStrategy.calculateOrderBPEffect(orderIndex, scenarioIndex, pricing,
                coercedStrikeCalculator))
            .sum();
        // Scaled by the same multiplier the strategy applies to order risk, so position and order
        // figures are on one scale.
        double positionMargin = context.getPositionResult().getRisk(scenarioIndex) * context.getRiskFinalMultiplier();
        // Position equity takes only pricing, not scenarioIndex, so it adds the same amount to
        // every scenario.
        double positionBpe = positionMargin + calculationStrategy.estimatePositionEquity(pricing);
        return positionBpe + riskyOrdersBpe;
    }

    /**
     * Calculates the index of scenario which gives worst risk
     *
     * @param pricing pricing to be used for calculation
     * @return index of the worst scenario
     */
    public abstract int getWorstRiskIndex(MarginablePricing pricing, CoercedStrikeCalculator coercedStrikeCalculator,
        RisklessStrategy risklessStrategy);

}
