package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginingPolynomial;
import com.fenvetro.margining.MarginingPolynomialAccumulator;

/**
 * Implementation of {@link MarginingPolynomialAccumulator} intended for use as factory semantics.
 * The semantics of {@link #addFreeCoef(double)} and {@link #addMarginCoef(int, double)}
 * methods are cumulative in the sense that value of the underlying field is changed by adding the argument.
 */
public class MarginingPolynomialFactory extends MarginingPolynomialBase implements MarginingPolynomialAccumulator {
    private static final long serialVersionUID = -8239224914884223723L;

    /**
     * Creates new result.
     */
    public MarginingPolynomialFactory() {
    }

    /**
     * Creates a copy of the other polynomial.
     */
    public MarginingPolynomialFactory(MarginingPolynomial mp) {
        super(mp);
    }

    /**
     * Creates a corresponding {@link MarginingPolynomialValue} instance by copying all fields from <b>this</b>,
     * or returns {@link MarginingPolynomialValue#ZERO} if all coefficients are zero.
     */
    @Override public MarginingPolynomialValue value() {
        // NaN is never equal to 0, so a NaN coefficient always yields a new value. A nonzero count
        // also yields a new value, even when every margin coefficient is 0.
        if (illegal_shares_coef == 0 && free_coef == 0 &&
            underlying_coef == 0 && equity_coef == 0 &&
            free_liq_threshold_coef == 0 && liq_threshold_coef == 0 &&
            count == 0)
        {
            return MarginingPolynomialValue.ZERO;
        }
        return new MarginingPolynomialValue(this);
    }

    /**
     * Assigns mp polynomial to {@code this}.
     */
    @Override
    public void assign(MarginingPolynomial mp) {
        super.assign(mp);
    }

    /**
     * Resets all fields of this polynomial to 0 coefficients.
     */
    public void clear() {
        illegal_shares_coef = 0;
        free_coef = 0;
        underlying_coef = 0;
        equity_coef = 0;
        free_liq_threshold_coef = 0;
        liq_threshold_coef = 0;
        // Clearing count is enough, because addMarginCoef zero-fills every entry from count up to
        // the index before adding to it.
        count = 0;
    }

    /**
     * Accumulates the coefficient for position illegality of underlying stocks.
     */
    @Override public void addIllegalSharesCoef(double c) {
        illegal_shares_coef += c;
    }

    /**
     * Accumulates the free (constant) coefficient.
     */
    @Override public void addFreeCoef(double c) {
        free_coef += c;
    }

    /**
     * Accumulates the underlying price coefficient.
     */
    @Override public void addUnderlyingCoef(double c) {
        underlying_coef += c;
    }

    /**
     * Accumulates the equity coefficient.
     */
    @Override public void addEquityCoef(double c) {
        equity_coef += c;
    }

    /**
     * Accumulates the free (constant) liquidation threshold coefficient.
     */
    @Override public void addFreeLiqThresholdCoef(double c) {
        free_liq_threshold_coef += c;
    }

    /**
     * Accumulates the liquidation threshold coefficient.
     */
    @Override public void addLiqThresholdCoef(double c) {
        liq_threshold_coef += c;
    }

    /**
     * Accumulates the coefficient for the composite's component.
     */
    @Override public void addMarginCoef(int index, double c) {
        if (index >= margin_coefs.length) {
            // Grows by half, to at least 6 and at least index + 1. For example, length 0 and index
            // 2 give 6; length 8 and index 8 give 12.
            double[] newCoefs = new double[Math.max(index + 1, Math.max(6, margin_coefs.length * 3 / 2))];
            // Only the first count entries are copied. The loop below zeroes the gap up to index.
            System.arraycopy(margin_coefs, 0, newCoefs, 0, count);
            margin_coefs = newCoefs;
        }
        // Needed because entries past count may hold stale values after clear or assign.
        while (count <= index)
            margin_coefs[count++] = 0;
        margin_coefs[index] += c;
    }
}
