/* Stand-in for the maker's outside library com.fenvetro.tos.qdext.volatility: volatility data of one option series. */
package com.fenvetro.tos.qdext.volatility;

/** Opaque here: only handed from a VolatilityContainer to a ScenarioBasedVolatilityCalculator. */
public interface OptionSeriesVolatility {
}
