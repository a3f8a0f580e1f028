/* Stand-in for the maker's outside library com.fenvetro.tos.qdext.volatility: option series volatilities of one underlying. */
package com.fenvetro.tos.qdext.volatility;

public interface VolatilityContainer {

    /** The series with this expiration day, multiplier, contract size and additional info, or null. */
    OptionSeriesVolatility get(int expirationDayId, double multiplier, double contractSize, String additionalInfo);
}
