/*
 * Scans every scenario and returns the index whose total risk from getWorstRiskAt is lowest, or -1
 * when there are no scenarios.
 */
package com.fenvetro.margining.impl.scenario;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.RisklessStrategy;

/**
 * An implementation of WorstRiskSelector. Simple linear search over all scenarios
 */
public class TOSMLWorstRiskSelector extends WorstRiskSelector {

    @Override
    public int getWorstRiskIndex(MarginablePricing pricing, CoercedStrikeCalculator coercedStrikeCalculator,
        RisklessStrategy risklessStrategy) {
        int worstIndex = -1;
        double worst = Double.POSITIVE_INFINITY;
        for (int i = 0; i < context.getScenarioCount(); i++) {
            double risk = getWorstRiskAt(i, pricing, coercedStrikeCalculator, risklessStrategy);
            // Accepts ties, so among equal lowest risks the last index wins: risks -10, -30, -30
            // give index 2.
            if (!(risk > worst)) {
                worst = risk;
                worstIndex = i;
            }
        }
        return worstIndex;
    }
}
