package com.fenvetro.margining;

/**
 * Margining atom incorporates set of orders.
 */

public interface MarginingAtom {

    /**
     * Callback used by acceptLegs, invoked once per leg with that leg's index. Only the index is
     * passed, so any leg data must be looked up by the visitor from its own context.
     */
    public static interface LegsVisitor {
        /**
         * Visits one atom leg.
         * @param legIndex the index of the leg.
         */
        public void visitLeg(int legIndex);
    }

    /**
     * @return Margining atom order.
     */
    public MarginableOrder getOrder();

    /**
     * @return Margining atom strategy name.
     */
    public String getStrategyName();

    /**
     * This is a special flavor of strategy names that distinguishes between underlying
     * and underlying based strategies such as long/short stock, covered call, protective put
     *  and so on.
     *
     * @param out Unaccumulatable list that is used for all regrouped objects. You can use same list in different Marginings.
     * @param coercedStrikeCalculator coerced strikes calculator.
     * @return specific atom strategy name.
     */
    public String getSpecificStrategyName(MarginableComposite out, CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Increments quantities corresponding to this atom components.
     *
     * @param result the quantities accumulator.
     * @param direction +1.0 for BUY order and -1.0 for SELL order
     * @param workingPart fraction of order quantity, being executed or working at the moment.
     * @param parameters all margining params to match working conditions.
     */
    public void accumulateQuantities(MarginableQuantitiesAccumulator result, double direction, double workingPart,
        MarginingParameters parameters, MarginablePricing pricing, MarginableComposite out,
        CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Accumulate linear combinations of pricing elements that correspond to the position value
     * depending on underlying prices.
     *
     * @param result the polynomial accumulator for margining result.
     * @param direction +1.0 for BUY positions and orders, -1.0 for SELL ones.
     * @param workingPart fraction of order quantity, being executed or working at the moment.
     * @param parameters all margining params to match working conditions.
     * @param pricing the pricing to use.
     */

    public void accumulatePolynomial(MarginingPolynomialAccumulator result, double direction, double workingPart,
        MarginingParameters parameters, MarginablePricing pricing, MarginableComposite out,
        CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Returns total margining position rate.
     *
     * @param direction +1.0 for BUY order and -1.0 for SELL order
     * @param workingPart fraction of order quantity, being executed or working at the moment.
     * @param scenarioParameters scenario parameters to match working conditions.
     * @param pricing current prices and other scenario parameters.
     * @param out unaccumulatable list that is used for all regrouped objects. You can use same list in different Marginings.
     * @return total margining position rate.
     */
    public double getMargin(double direction, double workingPart, MarginingParameters scenarioParameters,
        MarginablePricing pricing, MarginableComposite out, CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Returns buying power effect of this atom when it is opened.
     *
     * @param direction +1.0 for BUY order and -1.0 for SELL order
     * @param workingPart fraction of order quantity, being executed or working at the moment.
     * @param scenarioParameters all margining params to match working conditions.
     * @param pricing current prices and other scenario parameters.
     * @param out unaccumulatable list that is used for all regrouped objects. You can use same list in different Marginings.
     * @return buying power effect.
     */
    public double getBPEffect(double direction, double workingPart, MarginingParameters scenarioParameters,
        MarginablePricing pricing, MarginableComposite out, CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Visits all legs of this atom.
     */
    void acceptLegs(LegsVisitor visitor);
}
