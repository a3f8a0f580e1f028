package com.fenvetro.margining;

import com.fenvetro.margining.kit.MarginingPolynomialValue;

/**
 * Interface that is implemented by different simplified forms of {@link Margining} calculation result.
 *
 * @see MarginingPolynomial
 * @see MarginingDissection
 * @see Margining#getResult(MarginingResultType)
 */
public interface MarginingResult {

    /**
     * Both constants are MarginingPolynomialValue aliases, shared by every implementation.
     * Subinterfaces such as MarginingDissection may hide ZERO with their own type.
     */
    public static final MarginingPolynomialValue ZERO = MarginingPolynomialValue.ZERO;
    public static final MarginingPolynomialValue NaN = MarginingPolynomialValue.NaN;

    /**
     * Accumulates linear combinations of pricing elements that correspond to the result
     * depending on underlying prices.
     *
     * @param result the polynomial accumulator for margining result
     * @param pricing pricing for {@link Margining margining.}
     * @param out list of orders and positions to cross-reference
     * @param coercedStrikeCalculator coerced strikes calculator
     */
    public void accumulatePolynomial(
        MarginingPolynomialAccumulator result,
        MarginablePricing pricing,
        MarginableComposite out, CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Gets linear combinations of pricing elements that correspond to the result
     * depending on underlying prices.
     *
     * @param pricing pricing for {@link Margining margining.}
     * @param out list of orders and positions to cross-reference
     * @param coercedStrikeCalculator coerced strikes calculator
     * @return a polynomial value for margining result.
     */
    public MarginingPolynomialValue getPolynomialValue(MarginablePricing pricing,
        MarginableComposite out, CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Collects result of the total trade buying power effect into supplied <code>bp_number</code>.
     */
    public void accumulateBPEffect(
        MarginingBPNumber bp_number,
        MarginablePricing pricing,
        MarginableComposite out, CoercedStrikeCalculator coercedStrikeCalculator, double multiplier);

    /**
     * Returns result of the total trade buying power effect.
     */
    public double getBPEffect(MarginablePricing pricing,
                              MarginableComposite out, CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Returns calculated margin amount
     */
    public double getMargin(MarginablePricing pricing,
                            MarginableComposite out,
                            CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Returns equity of the account.
     */
    public double getEquity(MarginablePricing pricing,
                            MarginableComposite out,
                            CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Returns calculated liquidation threshold amount.
     */
    public double getLiquidationThreshold(MarginablePricing pricing,
                             MarginableComposite out,
                             CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Returns one of the MarginingResultType constants, so callers can compare with ==.
     */
    public MarginingResultType getType();
}
