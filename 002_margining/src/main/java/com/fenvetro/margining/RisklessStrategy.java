/*
 * Filters an order list down to the orders that the subclass's isRiskless test rejects, keeping
 * each one under its position in the input list, so a scenario index simply passes through to that
 * test.
 */
package com.fenvetro.margining;

import com.fenvetro.util.IntHashMap;
import com.fenvetro.util.IntMap;

import java.io.Serializable;
import java.util.List;

public abstract class RisklessStrategy implements Serializable {
	
	private static final long serialVersionUID = 8844623896541470842L;

/**
 * Selects orders that are not riskless, keyed by their index in the given list.
 */
	public IntMap<MarginableOrder> selectRiskyOrders(List<? extends MarginableOrder> orders, CoercedStrikeCalculator coercedStrikeCalculator, int scenarioIndex) {
		IntMap<MarginableOrder> riskyOrders = new IntHashMap<>();
		for (int i = 0; i < orders.size(); i++) {
			MarginableOrder order = orders.get(i);
			if (!isRiskless(order, coercedStrikeCalculator, scenarioIndex)) {
				// Keying by list index means duplicate orders each get their own entry.
				riskyOrders.put(i, order);
			}
		}
		return riskyOrders;
	}
	
	public abstract boolean isRiskless(MarginableOrder order, CoercedStrikeCalculator coercedStrikeCalculator, int scenarioIndex);
}
