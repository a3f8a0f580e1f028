/*
 * Builds SPAN-style scenario risk arrays for a position and its orders, keeping per-scenario
 * underlying, option and intraday-scaled underlying risk in TOSMLSpanResult. calculateResult
 * prices each component in every scenario. Options are repriced at a shifted root price and
 * volatility, while other instruments move one-for-one with the root price. Each price change
 * times quantity and multiplier is added to the matching array, and delta is accumulated
 * alongside. copyPositionIntoTotal and copyOrderRiskArraysIntoTotal fold position and order
 * results into totalResult, applying the intraday factor to underlying risk there.
 * generateRawMaximalRisk then reads totalResult per scan index, and the public delta getters
 * return NaN until initialized is set.
 */
package com.fenvetro.margining.impl.span;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePosition;
import com.fenvetro.margining.MarginingContext;
import com.fenvetro.margining.MarginingUtil;
import com.fenvetro.margining.ScenarioBasedVolatilityCalculator;
import com.fenvetro.margining.impl.scenario.TOSMLScenarioCalculationStrategy;
import com.fenvetro.margining.impl.scenario.TOSMLWorstRiskSelector;
import com.fenvetro.margining.kit.span.ScanRangeQuotationMethod;
import com.fenvetro.margining.kit.span.data.ScanRange;
import com.fenvetro.tos.data.mrp.FuturesMarginProfileParameter;
import com.fenvetro.tos.data.mrp.FuturesMarginProfileParameters;
import com.fenvetro.tos.data.mrp.MarginParameterMathModel;
import com.fenvetro.tos.math.GreekSet;
import com.fenvetro.tos.math.PricingParameters;
import com.fenvetro.tos.math.SpanNetDelta;
import com.fenvetro.tos.math.TosMath;
import com.fenvetro.tos.qdext.DoubleFormat;
import com.fenvetro.tos.util.SymbolUtil;
import com.fenvetro.tos.util.TimeProvider;
import com.fenvetro.tos.util.TradingTime;

import java.util.Arrays;
import java.util.List;

public abstract class TOSMLSpanMarginingResult extends SpanMarginingResult<TOSMLSpanMarginingResult.TOSMLSpanResult> {

    /**
     * Fills option pricing inputs for each component from the volatility calculator, using the
     * same time provider the base class gets.
     */
    private final SpanPricingParameters pricingParameters;

    protected TOSMLSpanMarginingResult(MarginableMapping mapping, MarginableComposite composite, MarginablePosition position, List<? extends MarginableOrder> orders,
                                       FuturesMarginProfileParameters fmpp, double accountFactor, boolean intradayAllowed, ScenarioBasedVolatilityCalculator calculator,
                                       boolean deliveryChargeAllowed) {
        // Uses TradingTime::getMillis as the clock when none is supplied.
        this(mapping, composite, position, orders, fmpp, accountFactor, intradayAllowed, calculator, deliveryChargeAllowed, TradingTime::getMillis);
    }

    protected TOSMLSpanMarginingResult(MarginableMapping mapping, MarginableComposite composite, MarginablePosition position, List<? extends MarginableOrder> orders,
                                       FuturesMarginProfileParameters fmpp, double accountFactor, boolean intradayAllowed, ScenarioBasedVolatilityCalculator calculator,
                                       boolean deliveryChargeAllowed, TimeProvider time) {
        // The calculation, scenario and worst-risk strategies are fixed here. The same time
        // provider goes to both the base class and the pricing parameters, so base prices and days
        // to expiration use one clock.
        super(mapping, composite, position, orders, fmpp, accountFactor, intradayAllowed, new TOSMLSpanCalculationStrategy(),
            new TOSMLScenarioCalculationStrategy(), new TOSMLWorstRiskSelector(), deliveryChargeAllowed, time);
        pricingParameters = new SpanPricingParameters(calculator, time);
    }

    @Override
    protected TOSMLSpanResult createEmptySpanResult() {
        return new TOSMLSpanResult();
    }

    @Override
    protected TOSMLSpanResult[] createEmptyOrdersResults() {
        // Entries start as null and are sized to the current orders list.
        return new TOSMLSpanResult[orders.size()];
    }

    /**
     * Returns the sum of the positive and the negative delta.
     */
    public double getNetDelta() {
        // The delta getters report NaN rather than zero until results exist.
        if (!initialized) {
            return Double.NaN;
        }
        return totalResult.getPositiveDelta() + totalResult.getNegativeDelta();
    }

    /**
     * Returns the positive (gross long) or the negative (gross short) delta, depending on
     * the passed argument.
     */
    public double getNetDelta(boolean positive) {
        if (!initialized) {
            return Double.NaN;
        }
        return positive ? totalResult.getPositiveDelta() : totalResult.getNegativeDelta();
    }

    /**
     * Covers the position alone, without any order results.
     */
    public double getPositionDelta() {
        if (!initialized) {
            return Double.NaN;
        }
        return positionResult.getPositiveDelta() + positionResult.getNegativeDelta();
    }

    @Override
    protected void calculateOrderResult(MarginablePosition component, MarginableOrder order, TOSMLSpanResult result, CoercedStrikeCalculator coercedStrikeCalculator) {
        // Orders go through the same pricing path as the position, using the component passed in.
        calculateResult(component, result, coercedStrikeCalculator);
    }

    @Override
    protected void calculateResult(MarginablePosition component, TOSMLSpanResult result, CoercedStrikeCalculator coercedStrikeCalculator) {
        // clear zeroes every array and prepare sizes the per-component arrays, so indexing by j
        // below is in range.
        result.clear();
        result.prepare(component.getComponentCount());
        // greeks and fpp are reused across components and overwritten by each option pricing call.
        // Non-option components reset delta to 1.
        GreekSet greeks = new GreekSet();

        PricingParameters fpp = new PricingParameters();
        for (int j = 0; j < component.getComponentCount(); j++) {
            // A zero-quantity component adds no risk, and its delta term is zero. Component 0 is
            // still walked so it can supply the future prices.
            boolean normalizedCoercedQuantityIsZero = component.getCoercedComponentQuantity(j) == 0;
            // the first component is always processed, it provides the future prices
            if (j > 0 && normalizedCoercedQuantityIsZero)
                continue;
            MarginableInstrument instrument = component.getMarginableInstrument(j);
            boolean isOptionSymbol = SymbolUtil.isOptionSymbol(instrument.getSymbol());
            double optionPrice;
            if (isOptionSymbol) {
                // setup FPP
                fpp.setRootPrice(riskContext.getUnderlyingPrice());

                pricingParameters.preparePricingParameters(getMarginingContext(), fpp, instrument, coercedStrikeCalculator);
                // calculate theoretical price and greeks
                optionPrice = calculateOptionPriceAndFillGreeks(MarginingUtil.getOptionsModel(getMarginingContext(), instrument), fpp, greeks);

                // The volatility is captured before days to expiration are replaced with the
                // adjusted value. Every scenario reprice below therefore uses the adjusted
                // expiration but the original volatility as its base.
                result.setTheoreticalVolatility(j, fpp.getVolatility());
                fpp.setDaysToExpiration(adjustDaysToExpiration(calculateDaysToExpiration(instrument, time)));
            } else {
                // For a non-option the base price is the underlying price and delta is 1, so its
                // scenario change equals the root price move.
                optionPrice = riskContext.getUnderlyingPrice();
                greeks.setDelta(1);
            }
            result.setTheoreticalPrice(j, optionPrice);

            for (int i = 0; i < SCENARIO_COUNT; i++) {
                // Each scenario gets its own root price; component 0 records it as that scenario's
                // future price.
                double rootPrice = calculateRootPrice(i);
                if (j == 0) {
                    result.setFuturePrice(i, rootPrice);
                }
                if (!normalizedCoercedQuantityIsZero) {
                    double rawTheoreticalPrice = rootPrice;
                    if (isOptionSymbol) {
                        fpp.setRootPrice(rootPrice);
                        ScanRange volatilityScanRange = riskContext.getVolatilityRange();
                        // With ABSOLUTE quotation the raw range is the volatility offset itself;
                        // otherwise it is a fraction of theoretical volatility. For example, a
                        // volatility of 0.30 with a relative range of 0.1 gives an offset of 0.03,
                        // and a scenario factor of -1 yields 0.27.
                        double volatilityOffset = (volatilityScanRange.getQuotationMethod() == ScanRangeQuotationMethod.ABSOLUTE) ? riskContext.getVolatilityRange().getRawRange() :
                            result.getTheoreticalVolatility(j) * riskContext.getVolatilityRange().getRawRange();
                        double changedVolatility = result.getTheoreticalVolatility(j) + volatilityOffset * VOLATILITY_OFFSET[i];

                        // A negative shifted volatility is clamped to zero before repricing.
                        fpp.setVolatility(changedVolatility >= 0 ? changedVolatility : 0);
                        rawTheoreticalPrice = calculateOptionPrice(MarginingUtil.getOptionsModel(getMarginingContext(), instrument), fpp);
                    }
                    // roundPriceDelta is an identity hook here that subclasses may override.
                    double priceDelta = roundPriceDelta(rawTheoreticalPrice - optionPrice);
                    // For example, a price change of 0.5 with quantity -2 and multiplier 50 gives
                    // a risk of -50.
                    double risk = priceDelta * component.getCoercedComponentQuantity(j) * instrument.getUnderlyingMultiplier();
                    // addRisk routes the value to the option or underlying array by symbol, after
                    // any extreme-scenario scaling.
                    result.addRisk(instrument, i, multiplyExtremeScenario(i, risk));
                }
            }
            // Delta is weighted by quantity and divided by contract size before it is accumulated.
            double delta = getDelta(greeks) * component.getCoercedComponentQuantity(j) / instrument.getContractSize();
            result.addDelta(delta);
        }
    }

    protected double getDelta(GreekSet greeks) {
        return greeks.getDelta();
    }

    protected double multiplyExtremeScenario(int index, double risk) {
        // Only scenarios with a nonzero extreme price offset are scaled. For example, risk 1000
        // with a covered fraction of 0.35 becomes 350.
        if (PRICE_EXTREME_OFFSET[index] != 0)
            risk *= riskArrayParameters.getExtremeMoveCoveredFraction();
        return risk;
    }

    protected double roundPriceDelta(double delta) {
        return delta;
    }

    @Override
    protected void copyPositionIntoTotal() {
        // After the copy, each intraday entry gets the intraday-case factor times the underlying
        // risk added to it. Since calculateResult never writes intraday risk, this normally sets
        // intraday risk to factor × underlying.
        totalResult.copy(positionResult);
        for (int j = 0; j < SCENARIO_COUNT; j++)
            totalResult.setIntradayUnderlyingRisk(j, totalResult.getIntradayUnderlyingRisk(j) + getUnderlyingRiskFactor(false) * totalResult.getUnderlyingRisk(j));
    }

    @Override
    protected void copyOrderRiskArraysIntoTotal(MarginableOrder order) {
        TOSMLSpanResult orderResult = getOrderResult(order);
        for (int j = 0; j < SCENARIO_COUNT; j++) {
            totalResult.setUnderlyingRisk(j, totalResult.getUnderlyingRisk(j) + orderResult.getUnderlyingRisk(j));
            totalResult.setOptionRisk(j, totalResult.getOptionRisk(j) + orderResult.getOptionRisk(j));
            // only day futures orders get the intraday margin factor, all other orders the regular one
            double urf = getUnderlyingRiskFactor(!order.isDayOrder() || !order.isFutureOrder());
            totalResult.setIntradayUnderlyingRisk(j, totalResult.getIntradayUnderlyingRisk(j) + urf * orderResult.getUnderlyingRisk(j));
        }
    }

    @Override
    protected double getUnderlyingRiskFactor(boolean regular) {
        MarginingContext ctx = getMarginingContext();
        FuturesMarginProfileParameter parameter = FuturesMarginProfileParameter.FUTURES_INTRADAY_MARGIN;
        // The profile's intraday margin value applies only when isIntradayMargin says so;
        // otherwise the factor is 1. Either way it is then adjusted against the context's margin
        // limits.
        double factor = isIntradayMargin(regular) ? fmpp.getValue(parameter) : 1d;
        return MarginParameterMathModel.adjustValue(factor, parameter, ctx.getMarginLimits());
    }

    @Override
    protected double generateRawMaximalRisk(boolean regular, int scanPriceIndex) {
        // Option risk is never scaled. Underlying risk uses either the plain or the intraday
        // array, and the spread charge is scaled by the same factor and the delta scaling factor.
        double risk = regular ? totalResult.getUnderlyingRisk(scanPriceIndex) : totalResult.getIntradayUnderlyingRisk(scanPriceIndex);
        risk += totalResult.getOptionRisk(scanPriceIndex);
        risk += getUnderlyingRiskFactor(regular) * spreadCharge * riskArrayParameters.getDeltaScalingFactor();
        return risk;
    }

    @Override
    public void rebuildUnderlyingRisks(CoercedStrikeCalculator coercedStrikeCalculator, int scanPriceIndex) {
        // The total's underlying risks are reset to the position's, and the base rebuild then adds
        // each risky order's through rebuildResultDeltas.
        System.arraycopy(positionResult.underlyingRisks, 0, totalResult.underlyingRisks, 0, SCENARIO_COUNT);
        super.rebuildUnderlyingRisks(coercedStrikeCalculator, scanPriceIndex);
    }

    @Override
    protected void rebuildResultDeltas(TOSMLSpanResult component) {
        // The base delta rebuild runs first, then the component's underlying risk is added to the
        // total for each scenario.
        super.rebuildResultDeltas(component);
        for (int j = 0; j < SCENARIO_COUNT; j++)
            totalResult.setUnderlyingRisk(j, totalResult.getUnderlyingRisk(j) + component.getUnderlyingRisk(j));
    }

    /**
     * Return both single position and total net deltas for a given order.
     * */
    public SpanNetDelta getSpanNetDeltaForOrder(MarginableOrder order) {
        if (!initialized) {
            // Before initialization, this falls back to the base class's net delta.
            return getSpanNetDelta();
        } else {
            SpanResult orderResult = getOrderResult(order);
            // The first two values combine position and order gross deltas; the third is the
            // position's net delta alone.
            return new SpanNetDelta(positionResult.getPositiveDelta() + orderResult.getPositiveDelta(), positionResult.getNegativeDelta() + orderResult.getNegativeDelta(),
                positionResult.getPositiveDelta() + positionResult.getNegativeDelta());
        }
    }


    @Override
    public String createDataDump(double primeUnderlyingPrice) {
        StringBuilder sb = new StringBuilder();
        // Each dump begins with the underlying symbol and price to three decimals, followed by one
        // bracketed entry per futures option.
        sb.append(position.getUnderlyingSymbol()).append("[Price = ").append(DoubleFormat.DOUBLE3.format(primeUnderlyingPrice)).append(']');
        for (int j = 0; j < position.getComponentCount(); j++) {
            // Components with zero quantity, no instrument, or a symbol that is not a futures
            // option are left out of the dump.
            if (TosMath.isZero(position.getCoercedComponentQuantity(j)))
                continue;
            MarginableInstrument instrument = position.getMarginableInstrument(j);
            if (instrument == null)
                continue;
            String symbol = instrument.getSymbol();
            if (!SymbolUtil.isFuturesOptionSymbol(symbol))
                continue;
            double daysToExpiration = calculateDaysToExpiration(instrument, time);
            sb.append(',').append(symbol).append("[Exp = ").append(daysToExpiration).append(';');
            sb.append("ArrayExp = ").append(adjustDaysToExpiration(daysToExpiration)).append(';');
            // Theoretical values come from totalResult at the position's component index and
            // appear only after initialization.
            if (initialized) {
                sb.append("TVol = ").append(totalResult.getTheoreticalVolatility(j)).append(';');
                sb.append("TPrice = ").append(totalResult.getTheoreticalPrice(j)).append(';');
            }
            sb.append("RA = (");
            // The risk array section lists option risk per scenario, each value followed by ';'.
            // It stays empty until initialized.
            if (initialized) {
                for (int i = 0; i < getScenarioCount(); i++)
                    sb.append(totalResult.getOptionRisk(i)).append(';');
            }
            sb.append(")]");
        }
        return sb.toString();
    }

    @Override
    protected long getStartTime() {
        // The intraday window bounds come from the profile's start and end time parameters.
        return getTime(FuturesMarginProfileParameter.FUTURES_INTRADAY_START_TIME);
    }

    @Override
    protected long getEndTime() {
        return getTime(FuturesMarginProfileParameter.FUTURES_INTRADAY_END_TIME);
    }

    /**
     * A result of the position margining analysis.
     */
    public static class TOSMLSpanResult extends SpanResult {
        private static final long serialVersionUID = 1297317092336166376L;
        /**
         * A single shared zero-length array serves every result that has no components.
         */
        private static final double[] EMPTY = new double[0];

        /**
         * These three arrays are sized to the scenario count and never reallocated.
         */
        protected final double[] underlyingRisks = new double[SCENARIO_COUNT];
        protected final double[] optionRisks = new double[SCENARIO_COUNT];
        protected final double[] intradayUnderlyingRisks = new double[SCENARIO_COUNT];
        /**
         * These two arrays are sized per component by prepare.
         */
        protected double[] theoreticalVolatilities = EMPTY;
        protected double[] theoreticalPrices = EMPTY;

        private int getComponentCount() {
            // prepare always replaces both arrays together, so their lengths agree.
            assert theoreticalPrices.length == theoreticalVolatilities.length;
            return theoreticalPrices.length;
        }

        protected void prepare(int componentCount) {
            // A count of zero or less falls back to the shared EMPTY arrays. A count equal to the
            // current size keeps the existing arrays and their values, so clear must run first to
            // reset them.
            if (componentCount > 0) {
                if (getComponentCount() != componentCount) {
                    // arrays are reallocated only if componentCount was changed
                    theoreticalVolatilities = new double[componentCount];
                    theoreticalPrices = new double[componentCount];
                }
            } else {
                // we can use common zero-size empty instance for all empty spans
                theoreticalVolatilities = EMPTY;
                theoreticalPrices = EMPTY;
            }
        }

        @Override
        protected void copy(SpanResult other) {
            // Any other SpanResult type is ignored entirely, including the base fields.
            if (!(other instanceof TOSMLSpanResult))
                return;
            super.copy(other);
            TOSMLSpanResult with = (TOSMLSpanResult) other;
            // Resizing to the source's component count makes the array copies below match in
            // length.
            prepare(with.getComponentCount());
            System.arraycopy(with.underlyingRisks, 0, underlyingRisks, 0, underlyingRisks.length);
            System.arraycopy(with.optionRisks, 0, optionRisks, 0, optionRisks.length);
            System.arraycopy(with.intradayUnderlyingRisks, 0, intradayUnderlyingRisks, 0, intradayUnderlyingRisks.length);
            System.arraycopy(with.theoreticalVolatilities, 0, theoreticalVolatilities, 0, theoreticalVolatilities.length);
            System.arraycopy(with.theoreticalPrices, 0, theoreticalPrices, 0, theoreticalPrices.length);
        }

        @Override
        protected void clear() {
            super.clear();
            Arrays.fill(underlyingRisks, 0);
            Arrays.fill(optionRisks, 0);
            Arrays.fill(intradayUnderlyingRisks, 0);
            Arrays.fill(theoreticalVolatilities, 0);
            Arrays.fill(theoreticalPrices, 0);
        }

        @Override
        public double getRisk(int index) {
            // The risk reported here sums underlying and option risk only; the intraday array is
            // not included.
            return underlyingRisks[index] + optionRisks[index];
        }

        protected void addRisk(MarginableInstrument instrument, int i, double risk) {
            // Uses the same option-symbol test as calculateResult to choose the target array.
            if (SymbolUtil.isOptionSymbol(instrument.getSymbol()))
                optionRisks[i] += risk;
            else
                underlyingRisks[i] += risk;
        }

        public double getIntradayUnderlyingRisk(int i) {
            return intradayUnderlyingRisks[i];
        }

        public void setIntradayUnderlyingRisk(int i, double intradayRisk) {
            intradayUnderlyingRisks[i] = intradayRisk;
        }

        public double getOptionRisk(int i) {
            return optionRisks[i];
        }

        public void setOptionRisk(int i, double risk) {
            optionRisks[i] = risk;
        }

        public double getUnderlyingRisk(int i) {
            return underlyingRisks[i];
        }

        public void setUnderlyingRisk(int i, double risk) {
            underlyingRisks[i] = risk;
        }

        public double getTheoreticalPrice(int i) {
            return theoreticalPrices[i];
        }

        public void setTheoreticalPrice(int i, double price) {
            theoreticalPrices[i] = price;
        }

        public double getTheoreticalVolatility(int i) {
            return theoreticalVolatilities[i];
        }

        public void setTheoreticalVolatility(int i, double volatility) {
            theoreticalVolatilities[i] = volatility;
        }
    }

}
