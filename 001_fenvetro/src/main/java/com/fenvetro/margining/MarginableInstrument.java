/*
 * Read-only view of one instrument for margining: its type, strike, expiration day, size factors
 * and symbols, with defaults for extra info and days to expiration.
 */
package com.fenvetro.margining;

public interface MarginableInstrument {

    MarginableInstrumentType getMarginableInstrumentType();

    double getCoercedStrike(CoercedStrikeCalculator coercedStrikeCalculator);

    int getExpirationDayId();

    double getContractSize();

    double getMultiplier();

    String getSymbol();

    String getUnderlyingSymbol();

    String getAdditionalUnderlyings();

    default String getAdditionalInfo() {
        return getAdditionalUnderlyings();
    }

    double getUnderlyingMultiplier();

    double getStrike();

    default double getDaysToExpirationMillis(long currentTime) {
        // Passes false for both PM settlement and futures options, so the expiration used is the
        // 8:30 offset into the expiration day.
        return DaysToExpirationUtil.calculateDaysToExpirationMillisByDay(getExpirationDayId(), false, false, currentTime);
    }
}
