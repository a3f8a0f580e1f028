package com.fenvetro.margining;

import com.fenvetro.margining.kit.MarginingPolynomialValue;

/**
 * MarginingPolynomial represents result of {@link Margining} calculation in simplified form
 * as a linear combination of different pricing elements.
 * <p>
 * This make impact analysis very easy: it is enough to update only some of pricing elements
 * and linear combination whereas all other dependencies still statically encoded in polynomial encapsulated
 * inside the Margining implementation.
 * <p>
 * See parent object {@link MarginingResult} for the description of margining parameters returned in the polynomial form.
 */
public interface MarginingPolynomial extends MarginingResult {

    /**
     * Same a1/a0 split as MarginingBPNumber: the value is a1*ILLEGAL_SHARES + a0.
     */
    public double getIllegalSharesCoef();

    public double getFreeCoef();

    public double getUnderlyingCoef();

    public double getEquityCoef();

    public double getFreeLiqThresholdCoef();

    public double getLiqThresholdCoef();

    /**
     * Bounds the index passed to getMarginCoef.
     */
    public int getMarginCoefsCount();

    public double getMarginCoef(int index);

    public MarginingPolynomialValue value();
}
