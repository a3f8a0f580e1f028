/*
 * Declares cross-position margining over SPAN results: it can update a position's margining
 * result, add standalone results, and recalculate the cross-position margin with a coerced-strike
 * calculator.
 */
package com.fenvetro.margining.impl.span;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginablePricing;

public interface SpanCrossPMCalculator {

	void updatePositionMargining(SpanMarginingResult<? extends SpanMarginingResult.SpanResult> marginingResult, MarginablePricing priceAdapter);

	void addStandaloneResult(SpanMarginingResult<? extends SpanMarginingResult.SpanResult> standaloneResult, MarginablePricing priceAdapter);

	void recalculateCrossPositionMargin(CoercedStrikeCalculator coercedStrikeCalculator);

}
