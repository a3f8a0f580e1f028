package com.fenvetro.margining.impl.span;

import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePosition;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.ScenarioBasedVolatilityCalculator;
import com.fenvetro.margining.impl.ScenarioBasedMarginingResult;
import com.fenvetro.tos.data.mrp.FuturesMarginProfileParameters;
import com.fenvetro.tos.math.GreekSet;
import com.fenvetro.tos.math.TosMath;
import com.fenvetro.tos.util.TimeProvider;

import java.util.List;

/**
 * SPAN margining result that rounds price deltas and extreme scenario risks
 * and uses the scaling delta of the risk context as the position delta.
 */
public abstract class LondonSpanMarginingResult extends TOSMLSpanMarginingResult {

	protected LondonSpanMarginingResult(MarginableMapping mapping,
		MarginableComposite composite,
		MarginablePosition position,
		List<? extends MarginableOrder> orders,
		FuturesMarginProfileParameters fmpp,
		double accountFactor,
		boolean intradayAllowed,
		ScenarioBasedVolatilityCalculator volatilityCalculator,
		boolean includeDeliveryCharge,
		TimeProvider timeProvider)
	{
		super(mapping, composite, position, orders, fmpp, accountFactor, intradayAllowed, volatilityCalculator, includeDeliveryCharge, timeProvider);
	}

    @Override
	protected double calculatePriceDelta(int scenarioIndex) {
		// Rounds to the nearest whole unit, with halves going up (2.5 gives 3, -2.5 gives -2),
		// before any one-decimal rounding.
		return Math.round(super.calculatePriceDelta(scenarioIndex));
	}

	@Override
	protected double roundPriceDelta(double priceDelta) {
		// One decimal point precision
		return TosMath.round(priceDelta, 1);
	}

	@Override
	protected double multiplyExtremeScenario(int scenarioIndex, double risk) {
		double extremeRisk = super.multiplyExtremeScenario(scenarioIndex, risk);
		// Math.floor on the absolute value, with the sign restored, truncates toward zero: 12.7
		// gives 12 and -12.7 gives -12, not -13. A zero risk stays zero.
		double sign = Math.signum(extremeRisk);
		// integer precision
		extremeRisk = sign * Math.floor(Math.abs(extremeRisk));
		return extremeRisk;
	}

	@Override
	protected ScenarioBasedMarginingResult.RiskArrayCalculationContext createRiskCalculationContext(MarginablePosition position, MarginablePricing pricing) {
		ScenarioBasedMarginingResult.RiskArrayCalculationContext rctx = super.createRiskCalculationContext(position, pricing);
		// The scaling delta is the raw underlying range over the maximum price range, e.g. 150 /
		// 300 = 0.5.
		rctx.setScalingDelta(rctx.getUnderlyingPriceRange().getRawRange() / riskArrayParameters.getMaxPriceRange());
		rctx.setUnderlyingPriceRange(rctx.getUnderlyingPriceRange());
		return rctx;
	}

	/**
	 * Returns the scaling delta of the current risk context instead of the delta from the greeks.
	 *
	 * @param greeks current greeks of position
	 * @return scaling delta of the risk context
	 */
	@Override
	protected double getDelta(GreekSet greeks) {
		// The greeks are ignored, so the delta depends only on the current risk context's scaling
		// delta.
		return riskContext.getScalingDelta();
	}
}
