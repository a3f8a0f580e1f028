/*
 * Holds the shared inputs for scenario-based margining of one position and its orders: the
 * position and its per-scenario result, the orders with parallel cost and result arrays, the
 * scenario count, a risk multiplier and a pool of scratch positions. Every setter returns this, so
 * a caller can fill the context in one chained expression and then hand it to a
 * ScenarioCalculationStrategy and a WorstRiskSelector, which only read it. Order index i must name
 * the same order in orders, ordersCost and ordersResults, because the strategy looks up all three
 * with one index. Fields stay null or zero until their setters run.
 */
package com.fenvetro.margining.impl.scenario;

import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePosition;
import com.fenvetro.margining.impl.ScenarioBasedMarginingResult;
import com.fenvetro.margining.kit.MarginablePositionFactory;
import com.fenvetro.margining.kit.MarginingAtomBase;
import com.fenvetro.margining.kit.span.CombinedCommodity;
import com.fenvetro.margining.kit.span.RiskArrayParameters;
import com.fenvetro.tos.util.pooling.Pool;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ScenarioCalculationContext<T extends ScenarioBasedMarginingResult.Result> {
    protected MarginablePosition position;
    protected T positionResult;
    protected List<? extends MarginableOrder> orders;
    /**
     * Maps each order back to its slot in orders; getIndexOfOrder unboxes the value, so an order
     * missing from the map throws NullPointerException.
     */
    protected Map<MarginableOrder, Integer> orderToIndex;
    protected MarginingAtomBase[] ordersCost;
    /**
     * One result per order, indexed like orders; its per-scenario risk is scaled by
     * riskFinalMultiplier when order risk is computed.
     */
    protected T[] ordersResults;
    /**
     * Applied to both position and order scenario risk, e.g. a scenario risk of -200 with
     * multiplier 1.5 counts as -300.
     */
    protected double riskFinalMultiplier;
    /**
     * Upper bound of the scenario loop in TOSMLWorstRiskSelector; zero or less means no scenario
     * is examined.
     */
    protected int scenarioCount;
    protected MarginableMapping mapping;
    protected MarginableComposite composite;
    /**
     * Source of scratch positions; the strategy acquires one, zeroes it over composite, fills and
     * prices it, then releases it in a finally block.
     */
    protected Pool<MarginablePositionFactory> positionsPool;
    protected CombinedCommodity combinedCommodity;
    protected RiskArrayParameters riskArrayParameters;
    protected int worstLossIndex;

    public MarginablePosition getPosition() {
        return position;
    }

    public ScenarioCalculationContext<T> setPosition(MarginablePosition position) {
        this.position = position;
        return this;
    }

    public T getPositionResult() {
        return positionResult;
    }

    public ScenarioCalculationContext<T> setPositionResult(T positionResult) {
        this.positionResult = positionResult;
        return this;
    }

    public List<? extends MarginableOrder> getOrders() {
        // Read-only view over the list set last, so later changes to that list still show through;
        // a null list throws NullPointerException here.
        return Collections.unmodifiableList(orders);
    }

    public MarginableOrder getOrder(int index) {
        // Indexes the stored list directly, bypassing the read-only view, so the index must be
        // within the orders list.
        return orders.get(index);
    }

    public ScenarioCalculationContext<T> setOrders(List<? extends MarginableOrder> orders) {
        this.orders = orders;
        return this;
    }

    public int getIndexOfOrder(MarginableOrder order) {
        return orderToIndex.get(order);
    }

    public ScenarioCalculationContext<T> setOrderToIndex(Map<MarginableOrder, Integer> orderToIndex) {
        this.orderToIndex = orderToIndex;
        return this;
    }

    public MarginingAtomBase getOrdersCost(int index) {
        return ordersCost[index];
    }

    public ScenarioCalculationContext<T> setOrdersCost(MarginingAtomBase[] ordersCost) {
        this.ordersCost = ordersCost;
        return this;
    }

    public T getOrdersResult(int index) {
        return ordersResults[index];
    }

    public ScenarioCalculationContext<T> setOrdersResults(T[] ordersResults) {
        this.ordersResults = ordersResults;
        return this;
    }

    public double getRiskFinalMultiplier() {
        return riskFinalMultiplier;
    }

    public ScenarioCalculationContext<T> setRiskFinalMultiplier(double riskFinalMultiplier) {
        this.riskFinalMultiplier = riskFinalMultiplier;
        return this;
    }

    public int getScenarioCount() {
        return scenarioCount;
    }

    public ScenarioCalculationContext<T> setScenarioCount(int scenarioCount) {
        this.scenarioCount = scenarioCount;
        return this;
    }

    public CombinedCommodity getCombinedCommodity() {
        return combinedCommodity;
    }

    public ScenarioCalculationContext<T> setCombinedCommodity(CombinedCommodity combinedCommodity) {
        this.combinedCommodity = combinedCommodity;
        return this;
    }

    public RiskArrayParameters getRiskArrayParameters() {
        return riskArrayParameters;
    }

    public ScenarioCalculationContext<T> setRiskArrayParameters(RiskArrayParameters riskArrayParameters) {
        this.riskArrayParameters = riskArrayParameters;
        return this;
    }

    public MarginableMapping getMapping() {
        return mapping;
    }

    public ScenarioCalculationContext<T> setMapping(MarginableMapping mapping) {
        this.mapping = mapping;
        return this;
    }

    public MarginableComposite getComposite() {
        return composite;
    }

    public ScenarioCalculationContext<T> setComposite(MarginableComposite composite) {
        this.composite = composite;
        return this;
    }

    public Pool<MarginablePositionFactory> getPositionsPool() {
        return positionsPool;
    }

    public ScenarioCalculationContext<T> setPositionsPool(Pool<MarginablePositionFactory> positionsPool) {
        this.positionsPool = positionsPool;
        return this;
    }

    public int getWorstLossIndex() {
        return worstLossIndex;
    }

    public ScenarioCalculationContext<T> setWorstLossIndex(int worstLossIndex) {
        this.worstLossIndex = worstLossIndex;
        return this;
    }
}
