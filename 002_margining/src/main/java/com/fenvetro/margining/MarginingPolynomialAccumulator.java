package com.fenvetro.margining;

/**
 * MarginingPolynomialAccumulator accumulates coefficient of <code>MarginingPolynomial</code>.
 */
public interface MarginingPolynomialAccumulator {
    /**
     * Adds illegal shares coefficient.
     * This coefficient is used to deal with non-linear exercise/assignment state-dependent effects in trade buying power calculation.
     */
    public void addIllegalSharesCoef(double coef);

    /**
     * Adds free coefficient.
     */
    public void addFreeCoef(double coef);

    /**
     * Adds underlying coefficient.
     */
    public void addUnderlyingCoef(double coef);

    /**
     * Add coefficient for equity of the account.
     */
    public void addEquityCoef(double coef);

    /**
     * Add free coefficient for liquidation threshold amount of the account.
     */
    public void addFreeLiqThresholdCoef(double coef);

    /**
     * Adds coefficient for liquidation threshold amount of the account.
     */
    public void addLiqThresholdCoef(double coef);

    /**
     * Adds coefficient for margin at the specified index.
     */
    public void addMarginCoef(int index, double coef);
}
