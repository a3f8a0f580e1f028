/* Stand-in for the maker's outside library com.fenvetro.tos.math: inputs of an options model. */
package com.fenvetro.tos.math;

/**
 * Mutable pricing inputs, reused between calls. Days to expiration in days (a year is 365 days), volatility,
 * interest rate and yield as annual fractions (0.3 = 30%). The underlying factor is the number of underlying
 * units one option is on (price and delta scale with it). The exercise style is kept for models that use it.
 */
public class PricingParameters {
    public static final double MAX_VOLATILITY = 10;
    public static final double MAX_RATE = 1;
    public static final double MAX_DAYS = 365 * 100;

    private double rootPrice;
    private double strike;
    private double volatility;
    private double interestRate;
    private double yield;
    private double daysToExpiration;
    private double underlyingFactor = 1;
    private boolean european;
    private boolean put;

    public double getRootPrice() {
        return rootPrice;
    }

    public void setRootPrice(double rootPrice) {
        this.rootPrice = rootPrice;
    }

    public double getStrike() {
        return strike;
    }

    public void setStrike(double strike) {
        this.strike = strike;
    }

    public double getVolatility() {
        return volatility;
    }

    public void setVolatility(double volatility) {
        this.volatility = volatility;
    }

    public double getInterestRate() {
        return interestRate;
    }

    public void setInterestRate(double interestRate) {
        this.interestRate = interestRate;
    }

    public double getYield() {
        return yield;
    }

    public void setYield(double yield) {
        this.yield = yield;
    }

    public double getDaysToExpiration() {
        return daysToExpiration;
    }

    public void setDaysToExpiration(double daysToExpiration) {
        this.daysToExpiration = daysToExpiration;
    }

    public double getUnderlyingFactor() {
        return underlyingFactor;
    }

    public void setUnderlyingFactor(double underlyingFactor) {
        this.underlyingFactor = underlyingFactor;
    }

    public void setEuropean(boolean european) {
        this.european = european;
    }

    public boolean isPut() {
        return put;
    }

    public void setPut(boolean put) {
        this.put = put;
    }

    /**
     * Clamps volatility to [0, 10], rates and yield to [-1, 1] and days to [0, 36500]. NaN stays NaN, so
     * {@link OptionsModel#isValidForPricing} still reports it.
     */
    public void fitInRange() {
        volatility = fit(volatility, 0, MAX_VOLATILITY);
        interestRate = fit(interestRate, -MAX_RATE, MAX_RATE);
        yield = fit(yield, -MAX_RATE, MAX_RATE);
        daysToExpiration = fit(daysToExpiration, 0, MAX_DAYS);
    }

    private static double fit(double value, double min, double max) {
        return value < min ? min : value > max ? max : value;
    }
}
