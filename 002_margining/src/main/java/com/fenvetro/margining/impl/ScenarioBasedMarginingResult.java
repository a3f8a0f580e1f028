/*
 * Computes scenario-based margin for one position and its orders, where margin is the loss at a
 * chosen worst scenario rather than a polynomial. recalculateRiskArrays drives the work. The
 * subclass initialize decides whether results can be produced at all. A risk context and a
 * scenario calculation context are then built from the shared fields, and the scenario strategy
 * and worst-risk selector are initialized against that context. Finally the position and each
 * order are priced into their Result objects. Orders are sorted in the constructor and indexed in
 * orderToIndex, so every order index used by the strategy and the result arrays refers to that
 * sorted order. Polynomial queries return NaN, and the BP effect is equity minus the margin at
 * worstLossIndex, which is set through updateWorstLossIndex.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePosition;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingBPNumber;
import com.fenvetro.margining.MarginingContext;
import com.fenvetro.margining.MarginingPolynomialAccumulator;
import com.fenvetro.margining.MarginingResult;
import com.fenvetro.margining.MarginingUtil;
import com.fenvetro.margining.RisklessStrategy;
import com.fenvetro.margining.ScenarioBasedVolatilityCalculator;
import com.fenvetro.margining.impl.scenario.ScenarioCalculationContext;
import com.fenvetro.margining.impl.scenario.ScenarioCalculationStrategy;
import com.fenvetro.margining.impl.scenario.TOSMLScenarioCalculationStrategy;
import com.fenvetro.margining.impl.scenario.TOSMLWorstRiskSelector;
import com.fenvetro.margining.impl.scenario.WorstRiskSelector;
import com.fenvetro.margining.kit.MarginablePositionFactory;
import com.fenvetro.margining.kit.MarginingAtomBase;
import com.fenvetro.margining.kit.MarginingPolynomialValue;
import com.fenvetro.margining.kit.OrderGroupComparator;
import com.fenvetro.margining.kit.span.data.ScanRange;
import com.fenvetro.tos.math.GreekSet;
import com.fenvetro.tos.math.OptionsModel;
import com.fenvetro.tos.math.PricingParameters;
import com.fenvetro.tos.math.TosMath;
import com.fenvetro.tos.util.SymbolUtil;
import com.fenvetro.tos.util.pooling.LimitedSizePool;
import com.fenvetro.tos.util.pooling.Pool;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * T is the per-group result type shared by the position, the total and every order, so each
 * subclass decides how risk per scenario is stored and read.
 */
public abstract class ScenarioBasedMarginingResult<T extends ScenarioBasedMarginingResult.Result> implements MarginingResult {

    /**
     * Sentinel for a result that carries no risk: updateWorstLossIndex stores it when there are no
     * orders and every position component has a zero coerced quantity.
     */
    public static final int MIN_RISK_INDEX = -1;
    /**
     * Sentinel for "not available": it is the initial worstLossIndex and is restored whenever
     * initialize fails. getMargin(pricing, ...) passes it unchanged to getMargin(int), so
     * subclasses must cope with it.
     */
    public static final int NA_RISK_INDEX = Integer.MIN_VALUE;

    /**
     * Represents result of calculation for group of options: position or order.
     */
    public static abstract class Result implements Serializable {
        private static final long serialVersionUID = 8844623896541470842L;

        /**
         * Returns risk on some scenario index
         *
         * @param scenario - index of scenario
         * @return risk
         */
        public abstract double getRisk(int scenario);

        /**
         * Returns current value of position/order
         *
         * @return equity
         */
        public abstract double getEquity();

        /**
         * Returns minimal value for position/order on all scenarios
         *
         * @return minimal
         */
        public abstract double getMinimum();

    }

    /**
     * Class encapculates aggregated pricing attributes: volatility and future underlying price
     */
    protected static class RiskArrayCalculationContext {
        /**
         * The default createRiskCalculationContext fills only underlyingPrice; the ranges stay
         * null and scalingDelta stays 0 unless an overriding subclass sets them.
         */
        private double underlyingPrice;
        private ScanRange underlyingPriceRange;
        private ScanRange volatilityRange;
        private double scalingDelta;

        public double getUnderlyingPrice() {
            return underlyingPrice;
        }

        /**
         * Setters return this so a context can be built in one chained expression, as
         * createRiskCalculationContext does.
         */
        public RiskArrayCalculationContext setUnderlyingPrice(double underlyingPrice) {
            this.underlyingPrice = underlyingPrice;
            return this;
        }

        public ScanRange getUnderlyingPriceRange() {
            return underlyingPriceRange;
        }

        public RiskArrayCalculationContext setUnderlyingPriceRange(ScanRange underlyingPriceRange) {
            this.underlyingPriceRange = underlyingPriceRange;
            return this;
        }

        public ScanRange getVolatilityRange() {
            return volatilityRange;
        }

        public RiskArrayCalculationContext setVolatilityRange(ScanRange volatilityRange) {
            this.volatilityRange = volatilityRange;
            return this;
        }

        public double getScalingDelta() {
            return scalingDelta;
        }

        public RiskArrayCalculationContext setScalingDelta(double scalingDelta) {
            this.scalingDelta = scalingDelta;
            return this;
        }
    }

    protected MarginablePosition position;
    protected List<? extends MarginableOrder> orders;
    /**
     * Nothing in this class assigns it; it is handed unchanged to the scenario calculation
     * context.
     */
    protected MarginingAtomBase[] ordersCost;
    /**
     * Maps each order to its index in the sorted list. If two orders are equal, the later index
     * overwrites the earlier one, because HashMap.put replaces existing entries.
     */
    protected final Map<MarginableOrder, Integer> orderToIndex;

    protected MarginableMapping mapping;
    protected MarginableComposite composite;
    /**
     * Scratch position builders, created on demand by the pool (constructed with a size of 2) and
     * shared with the scenario calculation context. calculateOrderRiskArrays borrows one and
     * returns it in a finally block.
     */
    protected final Pool<MarginablePositionFactory> positionsPool = new LimitedSizePool<MarginablePositionFactory>(2) {
        @Override
        protected MarginablePositionFactory create() {
            return new MarginablePositionFactory();
        }
    };
    protected RiskArrayCalculationContext riskContext;
    /**
     * The default marks no order as riskless. The current strategy is passed to the worst-risk
     * selector on every getWorstRiskAt call, so replacing it affects later calls.
     */
    protected RisklessStrategy risklessStrategy = new DefaultRisklessStrategy();
    protected ScenarioCalculationContext<T> scenarioCalculationContext;
    protected ScenarioCalculationStrategy scenarioCalculationStrategy;
    protected WorstRiskSelector worstRiskSelector;

    protected T totalResult;
    protected T positionResult;
    /**
     * Indexed by each order's sorted position. It must hold one entry per order once initialize
     * succeeds, because calculateOrderRiskArrays reads ordersResults[i] directly.
     */
    protected T[] ordersResults;

    /**
     * False until recalculateRiskArrays gets true from initialize; getWorstRiskAt and
     * updateWorstLossIndex do nothing useful while it is false.
     */
    protected boolean initialized;
    protected int worstLossIndex = NA_RISK_INDEX;

    protected ScenarioBasedMarginingResult(MarginableMapping mapping, MarginableComposite composite,
        MarginablePosition position, List<? extends MarginableOrder> orders,
        @Nullable ScenarioCalculationStrategy scenarioCalculationStrategy,
        @Nullable WorstRiskSelector worstRiskSelector) {
        this.mapping = mapping;
        this.composite = composite;
        this.position = position;
        // Sorting happens before indexing, so orderToIndex, ordersResults and the strategy's order
        // indices all follow the OrderGroupComparator order, not the caller's order.
        List<? extends MarginableOrder> sortedOrders = OrderGroupComparator.getSortedList(orders);
        this.orders = sortedOrders;

        this.orderToIndex = new HashMap<MarginableOrder, Integer>();
        for (int i = 0; i < sortedOrders.size(); i++) {
            this.orderToIndex.put(sortedOrders.get(i), i);
        }

        // Null strategy or selector arguments fall back to the TOSML implementations, so both
        // fields are never null after construction.
        this.scenarioCalculationStrategy = Optional.<ScenarioCalculationStrategy> ofNullable(
            scenarioCalculationStrategy).orElse(new TOSMLScenarioCalculationStrategy());
        this.worstRiskSelector = Optional.<WorstRiskSelector> ofNullable(worstRiskSelector).orElse(
            new TOSMLWorstRiskSelector());
    }

    // Polynomial is not used here: these methods return fake values
    // NaN is interpreted as N/A
    @Override
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, MarginablePricing pricing,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        //do nothing
    }

    @Override
    public void accumulateBPEffect(MarginingBPNumber acc, MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator, double multiplier) {
        // The scalar BP effect, scaled by multiplier, enters the accumulator only as a free
        // coefficient. For example, a BP effect of 700 with multiplier 2 adds 1400.
        acc.addFreeCoef(getBPEffect(pricing, composite, coercedStrikeCalculator) * multiplier);
    }

    @Override
    public MarginingPolynomialValue getPolynomialValue(MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator) {
        return MarginingPolynomialValue.NaN;
    }

    @Override
    public double getBPEffect(MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator) {
        // Equity minus worst-scenario margin; for example, equity 1000 and margin 300 give a BP
        // effect of 700.
        return getEquity(pricing, composite, coercedStrikeCalculator) -
            getMargin(pricing, composite, coercedStrikeCalculator);
    }

    @Override
    public double getMargin(MarginablePricing pricing, MarginableComposite composite,
              CoercedStrikeCalculator coercedStrikeCalculator) {
        // Margin is computed as the loss at the worst scenario
        return getMargin(worstLossIndex);
    }

    public MarginablePosition getPosition() {
        return position;
    }

    public List<? extends MarginableOrder> getOrders() {
        // Callers get a read-only view of the sorted list.
        return Collections.unmodifiableList(orders);
    }

    public abstract int getScenarioCount();

    public abstract double getMargin(int scenario);

    public abstract double getScenarioValue(int scenario);

    public abstract double getMinimum();

    public int getWorstLossIndex() {
        return worstLossIndex;
    }

    public double getWorstRiskAt(int scenarioIndex, MarginablePricing pricing,
                                 CoercedStrikeCalculator coercedStrikeCalculator) {
        // NaN means no risk arrays exist yet; otherwise the selector is asked, using the riskless
        // strategy that is current at call time.
        if (!initialized)
            return Double.NaN;

        return worstRiskSelector.getWorstRiskAt(scenarioIndex, pricing, coercedStrikeCalculator, risklessStrategy);
    }

    /**
     * worst loss could be set as negative value by default when position's risk arrays was not initialized
     * so we need to check position on zero to recognize -1 as riskless
     */

    public void updateWorstLossIndex(int worstIndex) {
        // Before a successful recalculation the index is left as it is, normally NA_RISK_INDEX.
        if (!initialized)
            return;

        // With any order present, the given index is taken as is, even when the position itself is
        // flat.
        if (!getOrders().isEmpty()) {
            worstLossIndex = worstIndex;
            return;
        }

        // With no orders, the index is kept only if some component has a non-zero coerced
        // quantity. When all are zero, for example a position whose only leg has quantity 0, the
        // loop finds nothing and MIN_RISK_INDEX (-1) is stored.
        for (int i = 0; i < getPosition().getComponentCount(); i++) {
            if (!TosMath.isZero(getPosition().getCoercedComponentQuantity(i))) {
                worstLossIndex = worstIndex;
                return;
            }
        }

        worstLossIndex = MIN_RISK_INDEX;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public T getPositionResult() {
        return positionResult;
    }

    public T[] getOrdersResults() {
        return ordersResults;
    }

    protected T getTotalResult() {
        return totalResult;
    }

    public void recalculateRiskArrays(MarginablePricing pricing, CoercedStrikeCalculator coercedStrikeCalculator) {
        // A failed initialize resets worstLossIndex to NA_RISK_INDEX and skips every later step,
        // so stale results are not refreshed.
        initialized = initialize(coercedStrikeCalculator);
        if (!initialized) {
            worstLossIndex = NA_RISK_INDEX;
            return;
        }

        // The order of steps matters. The risk context is built first, then the scenario context
        // from the current fields, then the strategy and selector are initialized. The position
        // result is computed before the orders, and riskless status is computed after all orders.
        prepareRiskCalculationContext(position, pricing);
        prepareCalculationContext();
        initializeCalculationContext();

        calculateResult(position, positionResult, coercedStrikeCalculator);
        calculateOrderRiskArrays(pricing, coercedStrikeCalculator);
    }

    /**
     * Called by recalculateRiskArrays method after creation and preparation of calculation context.
     * Can be extended by inheritors to provide addition initialization. Must call super.
     */
    protected void initializeCalculationContext() {
        // The strategy is initialized first because the selector is given the strategy during its
        // own initialization.
        this.scenarioCalculationStrategy.initialize(scenarioCalculationContext);
        this.worstRiskSelector.initialize(scenarioCalculationContext, scenarioCalculationStrategy);
    }

    private void calculateOrderRiskArrays(MarginablePricing pricing, CoercedStrikeCalculator coercedStrikeCalculator) {
        // With no orders, calculateRiskless is not called either.
        if (orders.isEmpty())
            return;
        // One pooled builder is reused for every order.
        MarginablePositionFactory position = positionsPool.acquire();
        try {
            for (int i = 0; i < orders.size(); i++) {
                // Resetting the builder to zero for each order means each order's result reflects
                // only that order's legs laid over the composite.
                position.assignZero(composite);
                MarginableOrder order = orders.get(i);
                addMappedToPosition(position, mapping, order);
                calculateOrderResult(position, order, ordersResults[i], coercedStrikeCalculator);
            }
        } finally {
            // Releasing in finally returns the builder to the pool even when a calculation throws.
            positionsPool.release(position);
        }

        // Runs only after every order result is filled.
        calculateRiskless(pricing, coercedStrikeCalculator);
    }

    public abstract void rebuildResult(MarginablePricing pricing, CoercedStrikeCalculator coercedStrikeCalculator,
                                       int worstIndex);

    protected abstract boolean initialize(CoercedStrikeCalculator coercedStrikeCalculator);

    public static double calculateOptionPrice(OptionsModel optionsModel, PricingParameters fpp) {
        // Passing null greeks means only the price is computed.
        return calculateOptionPriceAndFillGreeks(optionsModel, fpp, null);
    }

    /**
     * Prices the option with the given model; returns NaN and resets delta when the model
     * is missing or the parameters are not valid for pricing.
     */
    public static double calculateOptionPriceAndFillGreeks(OptionsModel optionsModel, PricingParameters fpp,
            GreekSet greeks) {
        double component_price;
        // The option is priced only when a model exists and isValidForPricing returns null.
        if (optionsModel != null && OptionsModel.isValidForPricing(fpp) == null) {
            component_price = optionsModel.priceOption(fpp, greeks);
        } else {
            component_price = Double.NaN;
            // Only delta is reset; any other greeks in the set keep their previous values.
            if (greeks != null)
                greeks.setDelta(0.0);
        }
        return component_price;
    }

    /**
     * Provides method for getting some options parameters based on particular
     * model
     */
    public static abstract class BasicPricingParameters implements Serializable {
        private static final long serialVersionUID = -7699078607037354517L;
        /**
         * Used by calculateImpliedVolatility together with the model, strategy and series
         * volatility looked up from the context.
         */
        protected ScenarioBasedVolatilityCalculator volatilityCalculator;

        protected BasicPricingParameters(ScenarioBasedVolatilityCalculator volatilityCalculator) {
            this.volatilityCalculator = volatilityCalculator;
        }

        public abstract PricingParameters preparePricingParameters(MarginingContext context,
            PricingParameters fpp, MarginableInstrument instrument,
            CoercedStrikeCalculator coercedStrikeCalculator);

        protected double calculateImpliedVolatility(MarginingContext context,
            MarginableInstrument instrument, CoercedStrikeCalculator coercedStrikeCalculator,
            double interestRate, double impliedYield, double underlyingPrice, double daysToExpiration) {
            // The assertion is checked only when Java assertions are enabled.
            assert SymbolUtil.isOptionSymbol(instrument.getSymbol());
            // A missing options model yields NaN instead of calling the volatility calculator.
            if (MarginingUtil.getOptionsModel(context, instrument) == null) // invalid case
                return Double.NaN;

            return volatilityCalculator
                .calculateImpliedVolatility(context, coercedStrikeCalculator,
                        MarginingUtil.getVolatilityCalculationStrategy(context, instrument),
                        MarginingUtil.getOptionsModel(context, instrument),
                        MarginingUtil.getOptionSeriesVolatility(context, instrument),
                        instrument, interestRate, impliedYield, underlyingPrice, daysToExpiration);
        }

    }

    protected abstract void calculateOrderResult(MarginablePosition position, MarginableOrder order,
            T orderResult, CoercedStrikeCalculator coercedStrikeCalculator);

    protected abstract void calculateResult(MarginablePosition position, T result,
            CoercedStrikeCalculator coercedStrikeCalculator);

    protected abstract void calculateRiskless(MarginablePricing pricing, CoercedStrikeCalculator coercedStrikeCalculator);

    public abstract MarginingContext getMarginingContext();

    public void setRisklessStrategy(RisklessStrategy risklessStrategy) {
        // Takes effect on the next getWorstRiskAt call.
        this.risklessStrategy = risklessStrategy;
    }

    /**
     * Creates risk calculation context, using passed position and pricing
     *
     * @param position position to be calculated
     * @param pricing pricing data to be used in calculation
     */
    protected void prepareRiskCalculationContext(MarginablePosition position, MarginablePricing pricing) {
        // An overriding createRiskCalculationContext that returns null makes recalculation fail
        // with IllegalStateException.
        riskContext = createRiskCalculationContext(position, pricing);

        if (null == riskContext) {
            throw new IllegalStateException("Risk context object should be created before risk calculation");
        }
    }

    protected RiskArrayCalculationContext createRiskCalculationContext(MarginablePosition position,
                                                                       MarginablePricing pricing) {
        // Only the underlying price is filled here.
        return new RiskArrayCalculationContext()
            .setUnderlyingPrice(pricing.getUnderlyingPrice());
    }

    /**
     * Creates scenario calculation context using precalculated results and previously created risk calculation context
     */
    protected void prepareCalculationContext() {
            // Create calculation context for scenario calculation algorithm
        scenarioCalculationContext = createScenarioCalculationContext();

        // Same guard as for the risk context, applied to an overriding
        // createScenarioCalculationContext.
        if (null == scenarioCalculationContext) {
            throw new IllegalStateException("Calculation context object should be created before calculations");
        }
    }

    protected ScenarioCalculationContext<T> createScenarioCalculationContext() {
        // getRiskFinalMultiplier and getScenarioCount are read at this point, so subclasses must
        // be able to answer them once initialize has succeeded.
        return new ScenarioCalculationContext<T>()
            .setPosition(position)
            .setPositionResult(positionResult)
            .setOrders(orders)
            .setOrderToIndex(orderToIndex)
            .setOrdersResults(ordersResults)
            .setOrdersCost(ordersCost)
            .setRiskFinalMultiplier(getRiskFinalMultiplier())
            .setScenarioCount(getScenarioCount())
            .setMapping(mapping)
            .setComposite(composite)
            .setPositionsPool(positionsPool);
    }

    /**
     * Method checks that passed order is a part of result by looking up order in <code>orderToIndex</code> map.
     * If such order was not stored as an earlier calculated, <code>IllegalStateException</code> is thrown.
     *
     * @param order to be searched in map
     * @return order index
     */
    protected int getOrderIndex(MarginableOrder order) {
        // The lookup relies on the order's equals and hashCode matching those of an order passed
        // to the constructor.
        Integer orderIndex = orderToIndex.get(order);
        if (null == orderIndex){
            throw new IllegalStateException(String.format("Requested order is not part of this result, %s, %s", order, this));
        }
        return orderIndex.intValue();
    }

    /**
     * Calculates BP effect of the order at the specified scenario using the scenario calculation strategy.
     *
     * @param order to be calculated
     * @param scenario index
     * @param pricing market pricing
     * @param coercedStrikeCalculator strike calculator
     * @return BP effect of the order at specified scenario
     */
    public double calculateOrderBPEffect(MarginableOrder order, int scenario, MarginablePricing pricing,
            CoercedStrikeCalculator coercedStrikeCalculator) {
        // Resolves the order to its sorted index and then behaves like the int overload.
        return scenarioCalculationStrategy.calculateOrderBPEffect(
            getOrderIndex(order), scenario, pricing, coercedStrikeCalculator);
    }

    /**
     * Calculates BP effect of the order at the specified scenario using the scenario calculation strategy.
     *
     * @param orderIndex index of the order
     * @param scenario index
     * @param pricing market pricing
     * @param coercedStrikeCalculator strike calculator
     * @return BP effect of the order at specified scenario
     */
    public double calculateOrderBPEffect(int orderIndex, int scenario, MarginablePricing pricing,
            CoercedStrikeCalculator coercedStrikeCalculator) {
        return scenarioCalculationStrategy.calculateOrderBPEffect(orderIndex, scenario, pricing, coercedStrikeCalculator);
    }

    /**
     * Util method to multiply risk by adequate value if necessary.
     *
     * @return positive value to be a risk multiplier in inherited calculation
     */
    public double getRiskFinalMultiplier() {
        // The base class applies no scaling; subclasses can return another positive factor, which
        // is placed into the scenario context.
        return 1d;
    }

    public static void addMappedToPosition(MarginablePositionFactory position, MarginableMapping mapping,
                                           MarginableOrder order) {
        // For a futures spread, only the first leg whose symbol equals the position's underlying
        // symbol is added, and the other legs are ignored. For example, a working fraction of 0.5
        // and a coerced leg quantity of -2 add -1.
        if (order.isFuturesSpreadOrder()) {
            // futures spread - take underlying futures out
            for (int j = 0; j < order.getComponentCount(); j++) {
                MarginableInstrument leg_instrument = order.getMarginableInstrument(j);
                if (position.getUnderlyingSymbol().equals(leg_instrument.getSymbol())) {
                    position.add(leg_instrument, order.getWorkingFraction() * order.getCoercedComponentQuantity(j));
                    break;
                }
            }
        } else
            position.addMapped(mapping, order, order, order.getWorkingFraction());
    }

    private static class DefaultRisklessStrategy extends RisklessStrategy {
        private static final long serialVersionUID = -9163179548105674040L;

        @Override
        public boolean isRiskless(MarginableOrder order, CoercedStrikeCalculator coercedStrikeCalculator, int scenarioIndex) {
            // Every order at every scenario counts as carrying risk.
            return false;
        }
    }
}
