package com.fenvetro.tos.data.mrp;

import com.fenvetro.tos.enums.VolatilityCalculationStrategy;
import com.fenvetro.tos.math.OptionsModel;

/**
 * The options model and volatility strategy to use for the underlyings of a margining context.
 */
public class VolatilityParameters {

    private final OptionsModel model;
    private final VolatilityCalculationStrategy strategy;

    public VolatilityParameters(OptionsModel model, VolatilityCalculationStrategy strategy) {
        this.model = model;
        this.strategy = strategy;
    }

    public OptionsModel resolveOptionsModel(String underlyingSymbol) {
        return model;
    }

    public VolatilityCalculationStrategy resolveStrategy(String underlyingSymbol) {
        return strategy;
    }
}
