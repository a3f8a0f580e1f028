package com.fenvetro.margining.kit.span.data;

/**
 * Class details contains all the series specific information about
 * the contract gives the underlying price (settlement) and
 * strike price of the series required for the calculation.
 */
public class SeriesDetails {
    public String contractType; // abbr is instrument_type

    /**
     * This field defines the settlement price for the contract
     */
    public Integer settlementPrice;
    /**
     * Boxed like settlementPrice, so it stays null until set.
     */
    public Integer strikePrice;
}
