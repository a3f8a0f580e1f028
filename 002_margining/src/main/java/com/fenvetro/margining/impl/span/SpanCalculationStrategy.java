/*
 * Declares the steps of a SPAN calculation: an initialize call that takes the scenario context and
 * a base ScenarioCalculationStrategy and returns a boolean, equity and minimum calculations for
 * the position and its orders, and a step for risky orders.
 */
package com.fenvetro.margining.impl.span;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePosition;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.impl.ScenarioBasedMarginingResult;
import com.fenvetro.margining.impl.scenario.ScenarioCalculationContext;
import com.fenvetro.margining.impl.scenario.ScenarioCalculationStrategy;

public interface SpanCalculationStrategy {

	boolean initialize(ScenarioCalculationContext<? extends ScenarioBasedMarginingResult.Result> context, ScenarioCalculationStrategy baseStrategy);

	double calculatePositionEquity(MarginablePricing pricing);

	double calculatePositionMinimum(MarginablePricing pricing);

	/**
	 * Order equity takes an order index, while calculateOrderMinimum takes the order object and
	 * its position.
	 */
	double calculateOrderEquity(int orderIndex, MarginablePricing pricing);

	double calculateOrderMinimum(MarginableOrder order, MarginablePosition position, MarginablePricing pricing);

	double calculateMinimum(MarginablePosition position, MarginablePricing pricing);

	/**
	 * Takes an order index and a scenario index and returns nothing; the result it receives is the
	 * only output it can touch.
	 */
	void processRiskyOrder(MarginablePricing pricing, CoercedStrikeCalculator coercedStrikeCalculator, SpanMarginingResult.SpanResult result, int orderIndex, int scenarioIndex);

}
