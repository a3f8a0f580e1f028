package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginingPolynomial;

/**
 * Immutable polynomial.
 */
public final class MarginingPolynomialValue extends MarginingPolynomialBase {
    private static final long serialVersionUID = -5931088193330568676L;

    public static final MarginingPolynomialValue ZERO;
    public static final MarginingPolynomialValue NaN;

    static {
        // ZERO is copied from the empty factory before the factory is changed. NaN then has NaN
        // free, underlying, equity and liquidation threshold coefficients and no margin
        // coefficients.
        MarginingPolynomialFactory poly = new MarginingPolynomialFactory();
        ZERO = new MarginingPolynomialValue(poly);
        poly.addFreeCoef(Double.NaN);
        poly.addUnderlyingCoef(Double.NaN);
        poly.addEquityCoef(Double.NaN);
        poly.addLiqThresholdCoef(Double.NaN);
        NaN = new MarginingPolynomialValue(poly);
    }

    public MarginingPolynomialValue(MarginingPolynomial mp) {
        super(mp);
    }

    /**
     * Returns <b>this</b>, as instance of this class is already immutable value object and doesn't need to be copied.
     */
    @Override public MarginingPolynomialValue value() {
        return this;
    }
}
