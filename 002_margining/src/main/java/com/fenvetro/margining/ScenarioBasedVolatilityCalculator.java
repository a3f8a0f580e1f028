package com.fenvetro.margining;

import com.fenvetro.tos.enums.VolatilityCalculationStrategy;
import com.fenvetro.tos.math.OptionsModel;
import com.fenvetro.tos.qdext.volatility.OptionSeriesVolatility;

/**
 * Interface for scenario based volatility calculation.
 */
public interface ScenarioBasedVolatilityCalculator {

	/**
	 * Calculates option implied volatility.
	 * @param context margining context which will be used
	 * @param coercedStrikeCalc calculator for coerced strike
	 * @param volaCalcStrategy strategy for volatility calculation
	 * @param optionsModel implementation of the options model
	 * @param vol optional a pre-fetched option series data
	 * @param instrument instrument which is passed to {@link OptionsModel}
	 * @param interestRate interest rate which is passed directly to {@link OptionsModel}
	 * @param impliedYield implied yield which is passed directly to {@link OptionsModel}
	 * @param underlyingPrice underlying price which is passed directly to {@link OptionsModel}
	 * @param daysToExpiration days to expiration which is passed directly to {@link OptionsModel}
	 * @return calculated implied volatility or {@code Double.NaN}
	 */
	double calculateImpliedVolatility(MarginingContext context,
	                                  CoercedStrikeCalculator coercedStrikeCalc,
	                                  VolatilityCalculationStrategy volaCalcStrategy,
	                                  OptionsModel optionsModel,
	                                  OptionSeriesVolatility vol,
	                                  MarginableInstrument instrument,
	                                  double interestRate,
	                                  double impliedYield,
	                                  double underlyingPrice,
	                                  double daysToExpiration);
}
