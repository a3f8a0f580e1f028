package com.fenvetro.margining;

import com.fenvetro.tos.data.mrp.MarginLimits;
import com.fenvetro.tos.data.mrp.VolatilityParameters;
import com.fenvetro.tos.qdext.volatility.VolatilityContainer;

/**
 * Contextual information required for margining calculation. It can be used to provide volatilities, fundamental data, etc.
 */
public interface MarginingContext {
    /**
     * May return null. getOptionsModel and getVolatilityCalculationStrategy then return null.
     */
    VolatilityParameters getVolatilityParameters();

    /**
     * May return null. getOptionSeriesVolatility then returns null.
     */
    VolatilityContainer getVolatilityContainer(String underlyingSymbol);

    MarginLimits getMarginLimits();
}
