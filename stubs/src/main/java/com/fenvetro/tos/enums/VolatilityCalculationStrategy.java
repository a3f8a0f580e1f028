/* Stand-in for the maker's outside library com.fenvetro.tos.enums: how option volatility is derived. */
package com.fenvetro.tos.enums;

/** Opaque tag passed to ScenarioBasedVolatilityCalculator; the project reads no constant. */
public enum VolatilityCalculationStrategy {
    /** Use the volatility of the option series as is. */
    SERIES
}
