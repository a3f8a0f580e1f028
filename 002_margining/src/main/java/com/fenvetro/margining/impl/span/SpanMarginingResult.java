/*
 * Computes a SPAN-style margin requirement over 16 fixed price/volatility scenarios on top of the
 * scenario-based margining base class. A caller first supplies the combined commodity and risk
 * array parameters through recalculateRiskArrays; until both are set, initialize reports failure
 * and most getters return NaN or do nothing. rebuildResult then fills the shared totalResult from
 * the position result and from each risky order chosen for a scenario. The SPAN calculation
 * strategy supplies equity and minimum values. calculateMaximalRisk and the getters built on it
 * scale, round and offset the raw per-scenario risk. Subclasses provide the result objects, the
 * per-scenario raw risk and the intraday time window.
 */
package com.fenvetro.margining.impl.span;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePosition;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingContext;
import com.fenvetro.margining.MarginingResultType;
import com.fenvetro.margining.MarginingUtil;
import com.fenvetro.margining.ScenarioBasedVolatilityCalculator;
import com.fenvetro.margining.impl.ScenarioBasedMarginingResult;
import com.fenvetro.margining.impl.scenario.ScenarioCalculationStrategy;
import com.fenvetro.margining.impl.scenario.WorstRiskSelector;
import com.fenvetro.margining.kit.MarginablePositionFactory;
import com.fenvetro.margining.kit.MarginingAtomBase;
import com.fenvetro.margining.kit.span.CombinedCommodity;
import com.fenvetro.margining.kit.span.RiskArrayParameters;
import com.fenvetro.margining.kit.span.ScanRangeQuotationMethod;
import com.fenvetro.margining.kit.span.data.ScanRange;
import com.fenvetro.tos.data.mrp.FuturesMarginProfileParameter;
import com.fenvetro.tos.data.mrp.FuturesMarginProfileParameters;
import com.fenvetro.tos.math.PricingParameters;
import com.fenvetro.tos.math.SpanNetDelta;
import com.fenvetro.tos.math.TosMath;
import com.fenvetro.tos.util.FuturesExpiration;
import com.fenvetro.tos.util.TimeProvider;
import com.fenvetro.tos.util.TradingTime;
import com.fenvetro.util.IntMap;
import com.fenvetro.util.Timing;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Base class for calculation of margin requirement using SPAN methodology.
 */
public abstract class SpanMarginingResult<T extends SpanMarginingResult.SpanResult> extends ScenarioBasedMarginingResult<T> {

    /**
     * Length of each scenario table below and of every futurePrices array; scenario indexes run 0
     * to 15.
     */
    public static final int SCENARIO_COUNT = 16;

    /**
     * Compared with the day-of-week number from Timing.CST in adjustDaysToExpiration to pick the
     * weekend reduction.
     */
    private static final int FRIDAY = 5;
    private static final int SATURDAY = 6;

    /*-------------------------------------------------------------------------------------------------
     * Scenario parameters
     *-------------------------------------------------------------------------------------------------*/

    protected static final double[] PRICE_OFFSET =
        {0, 0, 1. / 3, 1. / 3, -1. / 3, -1. / 3, 2. / 3, 2. / 3, -2. / 3, -2. / 3, 1, 1, -1, -1, 0, 0};
    /**
     * Only the last two scenarios use the extreme move, one up (+1) and one down (-1), scaled by
     * the extreme move multiplier in calculatePriceDelta.
     */
    protected static final double[] PRICE_EXTREME_OFFSET =
        {0, 0,   0,  0,   0,   0,   0,  0,   0,   0, 0, 0,  0,  0, 1, -1};
    /**
     * Pairs each price move with a +1 or -1 volatility move; getVolatilityOffset returns these as
     * ints, and scenarios 14 and 15 both use +1.
     */
    protected static final double[] VOLATILITY_OFFSET =
        {1, -1,  1, -1,   1,  -1,   1, -1,   1,  -1, 1, -1,  1, -1, 1,  1};

    /*-------------------------------------------------------------------------------------------------
     * Instance variables
     *-------------------------------------------------------------------------------------------------*/

    protected final double accountFactor;
    /**
     * When false, isIntradayMargin always reports false.
     */
    protected final boolean intradayAllowed;
    protected final boolean deliveryChargeAllowed;

    /**
     * Any nonzero value counts as an intra-commodity spread and turns off intraday margin in
     * isIntradayMargin.
     */
    protected double spreadCharge;
    /**
     * Supplies the times read by getTime; it is the only field set in the constructor that is not
     * final.
     */
    protected FuturesMarginProfileParameters fmpp;
    protected CombinedCommodity commodity;
    /**
     * Gives the per-contract-month price and volatility scan ranges and the extreme move
     * multiplier; it is null until recalculateRiskArrays sets it.
     */
    protected RiskArrayParameters riskArrayParameters;

    protected SpanCalculationStrategy spanCalculationStrategy;
    /**
     * Added by calculateMaximalRisk to every scenario except MIN_RISK_INDEX.
     */
    protected double additionalRiskValue;

    protected TimeProvider time;

    protected SpanMarginingResult(MarginableMapping mapping, MarginableComposite composite, MarginablePosition position,
        List<? extends MarginableOrder> orders, FuturesMarginProfileParameters fmpp, double accountFactor, boolean intradayAllowed,
        @Nullable SpanCalculationStrategy spanCalculationStrategy, @Nullable ScenarioCalculationStrategy scenarioCalculationStrategy,
        @Nullable WorstRiskSelector worstRiskSelector, boolean deliveryChargeAllowed, TimeProvider time)
    {
        super(mapping, composite, position, orders, scenarioCalculationStrategy, worstRiskSelector);

        this.fmpp = fmpp;
        this.accountFactor = accountFactor;
        this.intradayAllowed = intradayAllowed;
        this.deliveryChargeAllowed = deliveryChargeAllowed;

        // Falls back to a TOSMLSpanCalculationStrategy when none is passed, so later calls never
        // find spanCalculationStrategy null.
        this.spanCalculationStrategy = Optional.ofNullable(spanCalculationStrategy).orElse(new TOSMLSpanCalculationStrategy());
        this.time = time;
    }

    /**
     * Returns false until a margining context, a commodity and risk array parameters are all
     * present. Result objects are allocated only on the first successful call, because later calls
     * find totalResult set and keep the existing ones.
     */
    @Override
    protected boolean initialize(CoercedStrikeCalculator coercedStrikeCalculator) {
        MarginingContext ctx = getMarginingContext();
        if (ctx == null)
            return false;

        if (commodity == null)
            return false;

        if (riskArrayParameters == null)
            return false;

        if (totalResult == null) {
            totalResult = createEmptySpanResult();
            positionResult = createEmptySpanResult();

            // With no orders, ordersResults and ordersCost are left unallocated, and rebuildResult
            // returns before it touches them.
            if (!orders.isEmpty()) {
                ordersResults = createEmptyOrdersResults();
                for (int i = 0; i < ordersResults.length; i++)
                    ordersResults[i] = createEmptySpanResult();

                // One cost atom per order, at the same index as the order in the orders list.
                ordersCost = new MarginingAtomBase[orders.size()];
                for (int i = 0; i < ordersCost.length; i++)
                    ordersCost[i] = MarginingUtil.createOrderCostAtom(orders.get(i), mapping, coercedStrikeCalculator, false);
            }
        }

        return true;
    }

    protected abstract T createEmptySpanResult();

    protected abstract T[] createEmptyOrdersResults();

    /**
     * Returns the part of the margin above the maintenance level: margin times (1 - 1/ratio). For
     * example, a margin of 1100 with a ratio of 1.1 gives 1100 * (1 - 1/1.1) = 100. It returns 0
     * when there is no commodity or the ratio is not positive.
     */
    @Override
    public double getLiquidationThreshold(MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        if (commodity != null && commodity.getChargeParameters().getInitialMaintenanceRatio() > 0)
            return getMargin(pricing, composite, coercedStrikeCalculator) * (1 - 1 / commodity.getChargeParameters().getInitialMaintenanceRatio());
        return 0;
    }

    /**
     * Returns result type.
     */
    @Override
    public MarginingResultType getType() {
        return MarginingResultType.POLYNOMIAL;
    }

    public RiskArrayParameters getRiskArrayParameters() {
        return riskArrayParameters;
    }

    /**
     * Returns margin for the given scenario.
     */
    @Override
    public double getMargin(int scenarioIndex) {
        return -calculateMaximalRisk(false, scenarioIndex);
    }

    /**
     * Returns maximal risk
     */
    @Override
    public double getScenarioValue(int index) {
        return calculateMaximalRisk(false, index);
    }

    /**
     * Returns minimal risk
     */
    @Override
    public double getMinimum() {
        return -calculateMaximalRisk(false, MIN_RISK_INDEX);
    }

    /**
     * Returns regular margin for the worst loss scenario.
     */
    public double getRegularMargin() {
        // Passes regular = true, which subclasses use to tell regular from intraday risk, and
        // evaluates the scenario in worstLossIndex.
        return -calculateMaximalRisk(true, worstLossIndex);
    }

    public double getRegularBPEffect(CoercedStrikeCalculator coercedStrikeCalculator) {
        // getEquity here ignores its pricing and composite arguments, so passing nulls is enough.
        return getEquity(null, null, coercedStrikeCalculator) - getRegularMargin();
    }

    public int getVolatilityOffset(int scenarioIndex) {
        return (int)VOLATILITY_OFFSET[scenarioIndex];
    }

    /**
     * Stores the commodity and parameters before delegating, because prepareCalculationContext and
     * createRiskCalculationContext read these fields during the recalculation.
     */
    public void recalculateRiskArrays(MarginablePricing pricing, CombinedCommodity commodity, RiskArrayParameters riskArrayParameters, CoercedStrikeCalculator coercedStrikeCalculator) {
        this.commodity = commodity;
        this.riskArrayParameters = riskArrayParameters;
        super.recalculateRiskArrays(pricing, coercedStrikeCalculator);
    }

    @Override
    protected void prepareCalculationContext() {
        super.prepareCalculationContext();
        // Puts the commodity and risk arrays into the shared scenario context that the strategies
        // read.
        scenarioCalculationContext.setCombinedCommodity(commodity)
            .setRiskArrayParameters(riskArrayParameters);
    }

    @Override
    protected void initializeCalculationContext() {
        super.initializeCalculationContext();
        // The SPAN strategy is initialized only after the base class has set up the context, so it
        // receives the prepared context and the scenario strategy.
        spanCalculationStrategy.initialize(scenarioCalculationContext, scenarioCalculationStrategy);
    }

    /**
     * Rebuilds total result value. Actual value can be obtained using {@code getXXX} methods.
     */
    @Override
    public void rebuildResult(MarginablePricing pricing, CoercedStrikeCalculator coercedStrikeCalculator, int scenarioIndex) {
        if (!initialized) {
            return;
        }

        // The order matters. First clear, then copy the position values. Equity and minimum are
        // then overwritten by the strategy, and the minimum is retaken with each risky order added.
        totalResult.clear();
        copyPositionIntoTotal();
        totalResult.equity = spanCalculationStrategy.calculatePositionEquity(pricing);
        totalResult.minimum = spanCalculationStrategy.calculatePositionMinimum(pricing);

        if (orders.isEmpty())
            return;

        // Which orders count as risky depends on the scenario index, so the same orders can give
        // different totals per scenario.
        IntMap<MarginableOrder> riskyOrdersByOrderIndex = risklessStrategy.selectRiskyOrders(orders, coercedStrikeCalculator, scenarioIndex);
        // The pooled position is released in finally so it returns to the pool even if an order
        // calculation throws. It is seeded with the position at weight 1, and each risky order is
        // added to it before the minimum of the whole is taken.
        MarginablePositionFactory orderPosition = positionsPool.acquire();
        try {
            orderPosition.assignZero(composite);
            orderPosition.addMapped(mapping, composite, position, 1);
            for (Map.Entry<Integer, MarginableOrder> entry: riskyOrdersByOrderIndex.entrySet()) {
                int orderIndex = entry.getKey();
                MarginableOrder order = entry.getValue();

                // The strategy updates totalResult for this order before the order is added to the
                // pooled position, and the minimum is taken on the combined position afterwards.
                // The last risky order therefore sets the final minimum; with no risky orders, the
                // position minimum from the strategy stays.
                spanCalculationStrategy.processRiskyOrder(pricing, coercedStrikeCalculator, totalResult, orderIndex, scenarioIndex);
                addMappedToPosition(orderPosition, mapping, order);
                totalResult.minimum = spanCalculationStrategy.calculateOrderMinimum(order, orderPosition, pricing);
                copyOrderRiskArraysIntoTotal(order);
            }
        } finally {
            positionsPool.release(orderPosition);
        }
    }

    protected abstract void copyPositionIntoTotal();

    protected abstract void copyOrderRiskArraysIntoTotal(MarginableOrder order);

    @Override
    public int getScenarioCount() {
        return SCENARIO_COUNT;
    }

    /**
     * Does nothing, so no riskless values are computed for this result.
     */
    @Override
    @SuppressWarnings("RedundantMethodOverride")
    protected void calculateRiskless(MarginablePricing pricing, CoercedStrikeCalculator coercedStrikeCalculator) {
        // SPAN doesn't need it
    }

    /**
     * Parses the contract month from the underlying futures symbol and uses it as the key for the
     * price and volatility scan ranges. An unparsable symbol yields an empty code, which is
     * rejected here, before a lookup with an empty key.
     */
    @Override
    protected RiskArrayCalculationContext createRiskCalculationContext(MarginablePosition position, MarginablePricing pricing) {
        String futuresContractDateCode = FuturesExpiration.fromFutures(position.getUnderlyingSymbol()).toExpirationString();
        if (futuresContractDateCode.isEmpty())
            throw new IllegalArgumentException("can't parse expiration of the given position underlying: " + position.getUnderlyingSymbol());
        return super.createRiskCalculationContext(position, pricing)
            .setUnderlyingPriceRange(riskArrayParameters.getPriceRange(futuresContractDateCode))
            .setVolatilityRange(riskArrayParameters.getVolatilityRange(futuresContractDateCode));
    }

    /**
     * Takes the multiplier from the first instrument of the position. The price move in money is
     * divided by it to get a price, so a delta of 500 with a multiplier of 50 adds 10 to the
     * underlying price.
     */
    protected double calculateRootPrice(int scenarioIndex) {
        MarginableInstrument instrument = position.getMarginableInstrument(0);
        return riskContext.getUnderlyingPrice() + calculatePriceDelta(scenarioIndex) / instrument.getUnderlyingMultiplier();
    }

    protected double calculatePriceDelta(int scenarioIndex) {
        // The offset is a fraction of the scan range. For example, scenario 6 uses 2/3; scenario
        // 14 uses 0 + 1 * extremeMoveMultiplier, so a multiplier of 3 would give 3 full ranges.
        double pricePercent = PRICE_OFFSET[scenarioIndex] + PRICE_EXTREME_OFFSET[scenarioIndex] * riskArrayParameters.getExtremeMoveMultiplier();
        ScanRange scanRange = riskContext.getUnderlyingPriceRange();
        double range = scanRange.getRawRange(); // points
        // Percentage ranges are turned into points by multiplying by the underlying price: a raw
        // 0.05 at a price of 4000 gives a 200-point range, and scenario 6 then moves 2/3 * 200 =
        // 133.3.
        if (scanRange.getQuotationMethod() == ScanRangeQuotationMethod.PERCENTAGE)
            range *= riskContext.getUnderlyingPrice();
        return pricePercent * range;
    }

    /**
     * Calculates days to expiration for the given {@code option} and current market time.
     *
     * @param option option instrument
     * @param time time provider
     * @return days to expiration
     */
    public static double calculateDaysToExpiration(MarginableInstrument option, TimeProvider time) {
        // Gives the unadjusted days from the provider's current time; adjustDaysToExpiration is a
        // separate step.
        return option.getDaysToExpirationMillis(time.getTime());
    }

    /**
     * Adjusts days to expiration for SPAN by reducing it by one day, or by three days on Friday
     * and two days on Saturday (CST) to skip the weekend. The result is never less than 1/48 of a day.
     *
     * @param daysToExpiration the days to expiration
     * @return the adjusted days to expiration
     */
    protected static double adjustDaysToExpiration(double daysToExpiration) {
        // The choice is based on today's date in CST, not on the expiration date.
        double result = daysToExpiration - 1;
        if (Timing.CST.today().dayOfWeekNumber() == FRIDAY) {
            result = daysToExpiration - 3;
        } else if (Timing.CST.today().dayOfWeekNumber() == SATURDAY) {
            result = daysToExpiration - 2;
        }

        // If the weekend reduction would reach zero or below, the plain one-day reduction is used
        // instead, and the result is then held to at least 1/48 of a day. On a Friday, 10 days
        // gives 7. On a Friday, 2 days gives -1, so the fallback of 1 is used. With 0.5 days the
        // fallback is -0.5, which is raised to 1/48.
        return Math.max((result > 0 ? result : daysToExpiration - 1), 1.0 / 48);
    }

    /**
     * Returns current equity.
     * It is equal to sum of position equity, risky order costs and equity compensation.
     */
    @Override
    public double getEquity(MarginablePricing pricing, MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        if (!initialized) {
            return Double.NaN;
        }
        // Adds the equity compensation to the equity and risky order costs that rebuildResult
        // stored.
        return totalResult.getEquity() + totalResult.getRiskyOrdersCost() + totalResult.getEquityCompensation();
    }

    /**
     * NaN passes through unchanged. Otherwise -Math.round(-risk) rounds to a whole number with
     * halves toward negative infinity (2.5 gives 2, and -2.5 gives -3). The additional risk value
     * is then added, except for the minimum scenario.
     */
    protected double calculateMaximalRisk(boolean regular, int scenario) {
        double risk = calculateRawMaximalRisk(regular, scenario);
        double av = scenario == MIN_RISK_INDEX ? 0 : additionalRiskValue;
        return Double.isNaN(risk) ? risk : -Math.round(-risk) + av;
    }

    /**
     * Sets the value added to the risk of every scenario except the minimum one.
     */
    public void setAdditionalRiskValue(double additionalRiskValue) {
        this.additionalRiskValue = additionalRiskValue;
    }

    /**
     * Reads commodity directly, so it needs recalculateRiskArrays to have supplied a commodity
     * first.
     */
    @Override
    public double getRiskFinalMultiplier() {
        return accountFactor * commodity.getChargeParameters().getInitialMaintenanceRatio();
    }

    /**
     * Combines the start of the current CST day, from the system clock, with a time-of-day offset
     * in milliseconds. The offset comes from the profile if set, otherwise from the parameter's
     * default.
     */
    protected long getTime(FuturesMarginProfileParameter parameter) {
        long dayStart = Timing.CST.getByTime(System.currentTimeMillis()).day_start;
        Date timeValue = fmpp.getTimeValue(parameter);
        long time = timeValue != null ? timeValue.getTime() : parameter.getDefaultValue().getTimeInMillis();
        return dayStart + time;
    }

    /**
     * Returns NA_RISK_INDEX before initialization; otherwise it delegates to the worst risk
     * selector with the riskless strategy.
     */
    public int getWorstRiskIndex(MarginablePricing pricing, CoercedStrikeCalculator coercedStrikeCalculator) {
        if (!initialized) {
            return NA_RISK_INDEX;
        }
        return worstRiskSelector.getWorstRiskIndex(pricing, coercedStrikeCalculator, risklessStrategy);
    }

    public double getRawScenarioValue(int index) {
        return calculateRawMaximalRisk(false, index);
    }

    /**
     * NA_RISK_INDEX gives NaN, and MIN_RISK_INDEX uses the stored minimum. Any other index is
     * computed by the subclass. Every non-NaN result is then scaled by accountFactor times the
     * initial/maintenance ratio.
     */
    protected double calculateRawMaximalRisk(boolean regular, int scenario) {
        if (!initialized) {
            return Double.NaN;
        }

        double risk;
        switch (scenario) {
            default:
                risk = generateRawMaximalRisk(regular, scenario);
                break;
            case NA_RISK_INDEX:
                return Double.NaN;
            case MIN_RISK_INDEX:
                risk = totalResult.getMinimum();
                break;
        }

        return risk * getRiskFinalMultiplier();
    }

    protected abstract double generateRawMaximalRisk(boolean regular, int scenario);

    protected abstract double getUnderlyingRiskFactor(boolean regular);

    /**
     * Returns the position price in recalculated underlying prices scenario {@code # scenario (0-15)}
     */
    public double getFuturePrice(int scenario) {
        if (!initialized) {
            return Double.NaN;
        }
        return positionResult.futurePrices[scenario];
    }

    /**
     * Rebuilds the total deltas from scratch: first it resets them to the position's deltas, then
     * adds the deltas of each order that is risky for the given scenario.
     */
    public void rebuildUnderlyingRisks(CoercedStrikeCalculator coercedStrikeCalculator, int scenarioIndex) {
        if (!initialized) {
            return;
        }

        totalResult.setPositiveDelta(positionResult.getPositiveDelta());
        totalResult.setNegativeDelta(positionResult.getNegativeDelta());

        IntMap<MarginableOrder> riskyOrdersByOrderIndex = risklessStrategy.selectRiskyOrders(orders, coercedStrikeCalculator, scenarioIndex);
        final Set<Integer> riskyOrdersIndexes = riskyOrdersByOrderIndex.keySet();
        riskyOrdersIndexes.stream()
            .map(orderIndex -> ordersResults[orderIndex])
            .forEach(this::rebuildResultDeltas);
    }

    /**
     * Positive and negative deltas are summed separately, so opposite-signed deltas do not offset
     * each other here.
     */
    protected void rebuildResultDeltas(T result) {
        totalResult.setPositiveDelta(totalResult.getPositiveDelta() + result.getPositiveDelta());
        totalResult.setNegativeDelta(totalResult.getNegativeDelta() + result.getNegativeDelta());
    }

    public boolean deliveryChargeAllowed() {
        return deliveryChargeAllowed;
    }

    /**
     * The third value is the net delta of the position alone, excluding orders.
     */
    public SpanNetDelta getSpanNetDelta() {
        if (!initialized) {
            return new SpanNetDelta(Double.NaN, Double.NaN, Double.NaN);
        }

        return new SpanNetDelta(
            totalResult.positiveDelta, totalResult.negativeDelta,
            positionResult.positiveDelta + positionResult.negativeDelta
        );
    }

    /**
     * Skips orders not in this result's order list. Unlike getSpanNetDelta, it nets positive
     * against negative. For example, a position of +5/-3 plus an order of 0/-4 gives 5 and -7, a
     * net of -2, and so the result (0, -2, 2).
     */
    public SpanNetDelta getSpanNetDeltaConsideringOrders(Collection<MarginableOrder> riskyOrders) {
        if (!initialized) {
            return getSpanNetDelta();
        }

        double ordersPositiveDelta = 0;
        double ordersNegativeDelta = 0;
        for (MarginableOrder order: riskyOrders) {
            if (orders.contains(order)) {
                T result = getOrderResult(order);
                ordersPositiveDelta += result.positiveDelta;
                ordersNegativeDelta += result.negativeDelta;
            }
        }

        double totalPositive = positionResult.positiveDelta + ordersPositiveDelta;
        double totalNegative = positionResult.negativeDelta + ordersNegativeDelta;

        double difference = totalPositive + totalNegative;
        return new SpanNetDelta(
            difference > 0 ? difference : 0, difference < 0 ? difference : 0,
            positionResult.positiveDelta + positionResult.negativeDelta
        );
    }

    /**
     * Relies on getOrderIndex returning the order's index in the orders list, which is the same
     * indexing used for ordersResults.
     */
    protected T getOrderResult(MarginableOrder order) {
        int orderIndex = getOrderIndex(order);
        return ordersResults[orderIndex];
    }

    /**
     * Returns position's net delta. If result of any calculations was not started, returns SpanNetDelta object with Double.NaN
     *
     * @return net delta
     */
    public SpanNetDelta getPositionSpanNetDelta() {
        if (!initialized) {
            return new SpanNetDelta(Double.NaN, Double.NaN, Double.NaN);
        }

        return new SpanNetDelta(
            positionResult.positiveDelta, positionResult.negativeDelta,
            positionResult.positiveDelta + positionResult.negativeDelta
        );
    }

    public double getSpreadCharge() {
        return spreadCharge;
    }

    public void setSpreadCharge(double spreadCharge) {
        this.spreadCharge = spreadCharge;
    }

    public CombinedCommodity getCombinedCommodity() {
        return commodity;
    }

    /**
     * Regular margin is never intraday. Otherwise the account must allow it, there must be no
     * spread charge, and the current time must fall in the subclass's start-to-end window.
     */
    protected boolean isIntradayMargin(boolean regular) {
        if (regular)
            return false;

        if (!intradayAllowed)
            return false;

        if (hasIntraCommoditySpread())
            return false;

        return MarginingUtil.isIntradayTradingTime(getStartTime(), getEndTime());
    }

    protected abstract long getStartTime();

    protected abstract long getEndTime();

    private boolean hasIntraCommoditySpread() {
        return !TosMath.equals(spreadCharge, 0);
    }

    public double getRiskyOrdersCost() {
        if (!initialized) {
            return Double.NaN;
        }

        return totalResult.getRiskyOrdersCost();
    }

    /**
     * Changes only the stored total equity; it is overwritten on the next rebuildResult, because
     * that method clears totalResult.
     */
    public void adjustEquity(double adjustment) {
        totalResult.setEquity(totalResult.getEquity() + adjustment);
    }

    public abstract String createDataDump(double primeUnderlyingPrice);

    /* ----- support classes ----- */

    /**
     * Basic multi-scenario result class. <p/>
     * Contains last results of weighted result atoms calculation (values from different scenarios).
     */
    public abstract static class SpanResult extends ScenarioBasedMarginingResult.Result {
        private static final long serialVersionUID = 6237217692136466273L;

        /**
         * Holds one entry per scenario, filled through setFuturePrice and read by getFuturePrice.
         */
        protected final double[] futurePrices = new double[SCENARIO_COUNT];
        protected double minimum;
        protected double equity;
        protected double positiveDelta;
        protected double negativeDelta;
        protected double riskyOrdersCost;
        protected double equityCompensation;

        /**
         * Copies every field, including the future prices, element by element into this object's
         * own array.
         */
        protected void copy(SpanResult from) {
            System.arraycopy(from.futurePrices, 0, futurePrices, 0, futurePrices.length);
            minimum = from.minimum;
            equity = from.equity;
            positiveDelta = from.positiveDelta;
            negativeDelta = from.negativeDelta;
            riskyOrdersCost = from.riskyOrdersCost;
            equityCompensation = from.equityCompensation;
        }

        /**
         * Zeroes every field; rebuildResult calls this before copying the position values in.
         */
        protected void clear() {
            Arrays.fill(futurePrices, 0);
            minimum = 0;
            equity = 0;
            riskyOrdersCost = 0;
            positiveDelta = 0;
            negativeDelta = 0;
            equityCompensation = 0;
        }

        @Override
        public double getMinimum() {
            return minimum;
        }

        public void setMinimum(double minimum) {
            this.minimum = minimum;
        }

        /**
         * Returns current equity (portfolio value)
         */
        @Override
        public double getEquity() {
            return equity;
        }

        public void setEquity(double equity) {
            this.equity = equity;
        }

        public void setFuturePrice(int index, double price) {
            futurePrices[index] = price;
        }

        /**
         * Returns costs of risky orders
         */
        public double getRiskyOrdersCost() {
            return riskyOrdersCost;
        }

        public void setRiskyOrdersCost(double riskyOrdersCost) {
            this.riskyOrdersCost = riskyOrdersCost;
        }

        public double getEquityCompensation() {
            return equityCompensation;
        }

        public void setEquityCompensation(double equityCompensation) {
            this.equityCompensation = equityCompensation;
        }

        public double getNegativeDelta() {
            return negativeDelta;
        }

        public void setNegativeDelta(double negativeDelta) {
            this.negativeDelta = negativeDelta;
        }

        public double getPositiveDelta() {
            return positiveDelta;
        }

        public void setPositiveDelta(double positiveDelta) {
            this.positiveDelta = positiveDelta;
        }

        /**
         * Zero is added to the negative side, which leaves both sums unchanged.
         */
        public void addDelta(double scaledDelta) {
            if (scaledDelta > 0)
                positiveDelta += scaledDelta;
            else
                negativeDelta += scaledDelta;
        }
    }

    /**
     * Provides parameters for option pricing calculations for SPAN methodology
     */
    public static class SpanPricingParameters extends BasicPricingParameters {
        private static final long serialVersionUID = 735634175969325666L;
        /**
         * Its current time is the reference point for days to expiration.
         */
        private final TimeProvider time;

        public SpanPricingParameters(ScenarioBasedVolatilityCalculator volatilityCalculator) {
            // Defaults the time provider to TradingTime::getMillis.
            this(volatilityCalculator, TradingTime::getMillis);
        }

        public SpanPricingParameters(ScenarioBasedVolatilityCalculator volatilityCalculator, TimeProvider time) {
            super(volatilityCalculator);
            this.time = time;
        }

        @Override
        public PricingParameters preparePricingParameters(MarginingContext context, PricingParameters fpp, MarginableInstrument instrument, CoercedStrikeCalculator coercedStrikeCalculator) {
            // Zero interest and yield are set first, because the implied volatility call below
            // reads them back from fpp.
            fpp.setInterestRate(0);
            fpp.setYield(0);
            fpp.setDaysToExpiration(calculateDaysToExpiration(instrument, time));
            fpp.setEuropean(MarginingUtil.isEuropeanOption(instrument));
            fpp.setPut(instrument.getMarginableInstrumentType() == MarginableInstrumentType.PUT);
            fpp.setStrike(instrument.getCoercedStrike(coercedStrikeCalculator));
            // Passes one more day than the stored days to expiration to the implied volatility
            // calculation; the pricing itself keeps the unadjusted value.
            fpp.setVolatility(calculateImpliedVolatility(context, instrument, coercedStrikeCalculator,
                fpp.getInterestRate(), fpp.getYield(), fpp.getRootPrice(), fpp.getDaysToExpiration() + 1));
            fpp.setUnderlyingFactor(1);

            // Runs after every field is set, so any range limits apply to the final values.
            fpp.fitInRange();

            return fpp;
        }
    }
}
