package com.fenvetro.margining.kit;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingBPNumber;
import com.fenvetro.margining.MarginingPolynomial;
import com.fenvetro.margining.MarginingPolynomialAccumulator;
import com.fenvetro.margining.MarginingResultType;
import com.fenvetro.margining.MarginingUtil;

import java.io.Serializable;

/**
 * Base implementation of {@link MarginingPolynomial}.
 */
public abstract class MarginingPolynomialBase implements MarginingPolynomial, Serializable {
    private static final long serialVersionUID = 945876893451053792L;

    protected static final double[] EMPTY_MARGIN_COEFS = new double[0];

    protected double illegal_shares_coef;
    protected double free_coef;
    protected double underlying_coef;
    protected double equity_coef;
    protected double free_liq_threshold_coef;
    protected double liq_threshold_coef;
    protected int count;
    /**
     * Only the first count entries are meaningful. Entries past count may hold stale values, and
     * the array is never shrunk.
     */
    protected double[] margin_coefs = EMPTY_MARGIN_COEFS;

    /**
     * Creates new result.
     */
    protected MarginingPolynomialBase() {
    }

    /**
     * Creates a copy of the other polynomial.
     */
    protected MarginingPolynomialBase(MarginingPolynomial mp) {
        assign(mp);
    }

    @Override
    public double getIllegalSharesCoef() {
        return illegal_shares_coef;
    }

    @Override
    public double getFreeCoef() {
        return free_coef;
    }

    @Override
    public double getUnderlyingCoef() {
        return underlying_coef;
    }

    @Override
    public double getEquityCoef() {
        return equity_coef;
    }

    @Override
    public double getFreeLiqThresholdCoef() {
        return free_liq_threshold_coef;
    }

    @Override
    public double getLiqThresholdCoef() {
        return liq_threshold_coef;
    }

    @Override
    public int getMarginCoefsCount() {
        return count;
    }

    @Override
    public double getMarginCoef(int index) {
        return margin_coefs[index];
    }

    /**
     * Adds contained in this object polynomial into the accumulator.
     * Pricing is not used.
     */
    @Override
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, MarginablePricing pricing,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        acc.addIllegalSharesCoef(illegal_shares_coef);
        acc.addFreeCoef(free_coef);
        acc.addUnderlyingCoef(underlying_coef);
        acc.addEquityCoef(equity_coef);
        acc.addFreeLiqThresholdCoef(free_liq_threshold_coef);
        acc.addLiqThresholdCoef(liq_threshold_coef);
        for (int i = 0; i < count; i++)
            acc.addMarginCoef(i, margin_coefs[i]);
    }

    /**
     * Evaluates polynomial and adds resulting BP effect multiplied by the <b>multiplier</b> into the accumulator.
     * Polynomial is evaluated as a linear combination of underlying and component prices.
     * If underlying_coef, equity_coef or any margin coefficient is 'NaN' then 'NaN' is added.
     */
    @Override
    public void accumulateBPEffect(MarginingBPNumber acc, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator, double multiplier)
    {
        // A NaN equity or underlying coefficient makes the whole free contribution NaN. The
        // illegal-shares part below is still added.
        if (Double.isNaN(equity_coef) || Double.isNaN(underlying_coef)) {
            acc.addFreeCoef(Double.NaN);
        } else {
            // Zero coefficients are skipped so the price is not read at all; a NaN price times 0
            // would otherwise give NaN.
            if (equity_coef != 0)
                acc.addFreeCoef(equity_coef * pricing.getUnderlyingPrice() * multiplier);
            if (underlying_coef != 0)
                acc.addFreeCoef(-underlying_coef * pricing.getUnderlyingPrice() * multiplier);
            // Equity enters with a plus sign and all margin terms with a minus sign, giving equity
            // minus margin. For example, equity_coef 100, underlying_coef 10, price 50 and
            // multiplier 2 add 10000 and -1000.
            acc.addFreeCoef(-free_coef * multiplier);
            for (int i = 0; i < count; i++) {
                // Stops at the first NaN coefficient, since the sum is NaN anyway. free_coef and
                // the earlier terms have already been added by then.
                if (Double.isNaN(margin_coefs[i])) {
                    acc.addFreeCoef(Double.NaN);
                    break;
                }
                if (margin_coefs[i] != 0)
                    acc.addFreeCoef(-margin_coefs[i] * pricing.getComponentPrice(i) * multiplier);
            }
        }
        // Kept as a separate coefficient, not scaled by MarginingUtil.ILLEGAL_SHARES as getMargin
        // does.
        acc.addIllegalSharesCoef(-illegal_shares_coef * multiplier);
    }

    /**
     * Returns a new immutable copy of this polynomial.
     */
    @Override
    public MarginingPolynomialValue getPolynomialValue(
        MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Always allocates a new copy, even when this is already a MarginingPolynomialValue.
        return new MarginingPolynomialValue(this);
    }

    /**
     * Evaluates polynomial and returns resulting BP effect, that is equity minus margin.
     */
    @Override
    public double getBPEffect(MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        // A NaN from either side makes the result NaN.
        return getEquity(pricing, composite, coercedStrikeCalculator) -
            getMargin(pricing, composite, coercedStrikeCalculator);
    }

    /**
     * Evaluates polynomial and returns resulting margin requirement.
     * Polynomial is evaluated as a linear combination of underlying and component prices.
     * If underlying_coef or any margin coefficient is 'NaN' then the result is 'NaN'.
     */
    @Override
    public double getMargin(MarginablePricing pricing,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // equity_coef plays no part in the margin. A NaN free or illegal-shares coefficient passes
        // through without any check.
        double margin = free_coef + illegal_shares_coef * MarginingUtil.ILLEGAL_SHARES;
        if (Double.isNaN(underlying_coef))
            return Double.NaN;
        if (underlying_coef != 0)
            margin += underlying_coef * pricing.getUnderlyingPrice();
        for (int i = 0; i < count; i++) {
            if (Double.isNaN(margin_coefs[i])) {
                return Double.NaN;
            }
            if (margin_coefs[i] != 0)
                margin += margin_coefs[i] * pricing.getComponentPrice(i);
        }
        return margin;
    }

    /**
     * Evaluates polynomial and returns resulting stock equity effect.
     * If equity coefficient is zero then the result is zero, if it is 'NaN'
     * then the result is 'NaN'.
     */
    @Override
    public double getEquity(MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        // The zero test comes first, so a zero coefficient returns 0 without reading the
        // underlying price.
        if (equity_coef == 0)
            return 0;
        if (Double.isNaN(equity_coef))
            return Double.NaN;
        return equity_coef * pricing.getUnderlyingPrice();
    }

    @Override
    public double getLiquidationThreshold(MarginablePricing pricing,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        if (Double.isNaN(liq_threshold_coef))
            return Double.NaN;
        // A NaN free_liq_threshold_coef is not checked and passes through. For example, free 1000,
        // coefficient 0.5 and price 40 give 1020.
        if (liq_threshold_coef == 0)
            return free_liq_threshold_coef;
        return free_liq_threshold_coef + liq_threshold_coef * pricing.getUnderlyingPrice();
    }

    @Override
    public MarginingResultType getType() {
        return MarginingResultType.POLYNOMIAL;
    }

    /**
     * Assigns mp polynomial to {@code this}.
     */
    protected void assign(MarginingPolynomial mp) {
        illegal_shares_coef = mp.getIllegalSharesCoef();
        free_coef = mp.getFreeCoef();
        underlying_coef = mp.getUnderlyingCoef();
        equity_coef = mp.getEquityCoef();
        free_liq_threshold_coef = mp.getFreeLiqThresholdCoef();
        liq_threshold_coef = mp.getLiqThresholdCoef();
        count = mp.getMarginCoefsCount();
        // The array only grows and is reused when it is large enough. It needs no copy, because
        // all count entries are overwritten below.
        if (count > margin_coefs.length)
            margin_coefs = new double[count];
        for (int i = 0; i < count; i++)
            margin_coefs[i] = mp.getMarginCoef(i);
    }

    /**
     * Returns a string representation of &lt;this&gt;.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("MP[illegal_shares_coef ").append(illegal_shares_coef);
        sb.append(", free_coef ").append(free_coef);
        sb.append(", underlying_coef ").append(underlying_coef);
        sb.append(", equity_coef ").append(equity_coef);
        sb.append(", free_liq_threshold_coef ").append(free_liq_threshold_coef);
        sb.append(", liq_threshold_coef ").append(liq_threshold_coef);
        // The margin_coefs part is left out of the string when count is 0.
        if (count > 0) {
            sb.append(", margin_coefs[");
            for (int i = 0; i < count; i++) {
                if (i > 0)
                    sb.append(", ");
                sb.append(margin_coefs[i]);
            }
            sb.append("]");
        }
        sb.append("]");
        return sb.toString();
    }
}
