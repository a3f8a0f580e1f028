/*
 * Sorts orders into risky and riskless for SPAN margining, using per-position margining results
 * and their pricings. The constructor maps each order to the result that holds it and splits the
 * sorted orders into groups wherever the comparator reports a next group. An order's buying-power
 * effect comes from its result. For a futures spread, it is summed over every result matching a
 * component symbol, less a rounded share of the spread charge. selectRiskyOrders first judges each
 * order within its group. It then moves riskless single-order spreads and non-spreads to risky as
 * blocks, when the spread charge would rise or their summed effect is negative.
 */
package com.fenvetro.margining.impl.span;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingUtil;
import com.fenvetro.margining.RisklessStrategy;
import com.fenvetro.margining.kit.OrderGroupComparator;
import com.fenvetro.margining.kit.span.CombinedCommodity;
import com.fenvetro.tos.math.SpanNetDelta;
import com.fenvetro.tos.math.TosMath;
import com.fenvetro.util.IntHashMap;
import com.fenvetro.util.IntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * SPAN strategy for riskless orders selection and riskless orders afterwards impact on positions margining.
 */
public class SpanRisklessStrategy extends RisklessStrategy {
    private static final long serialVersionUID = 3501031630473932452L;

    /**
     * Used with its negation in selectRiskyOrders to split riskless orders into spreads and the
     * rest.
     */
    private static final Predicate<MarginableOrder> IS_FUTURE_SPREAD = MarginableOrder::isFuturesSpreadOrder;

    /**
     * Index into results, and into pricings, of the result whose order list holds each order; if
     * an order appears in several results, the last one wins.
     */
    private final Map<MarginableOrder, Integer> resultIndexOfOrderByOrder;
    private final List<? extends SpanMarginingResult> results;
    /**
     * Read by the same index as results, so it must line up with results and be at least as long.
     */
    private final List<MarginablePricing> pricings;
    /**
     * Consecutive runs of the sorted orders; each order held by any result belongs to exactly one
     * group.
     */
    private final List<List<MarginableOrder>> orderGroups;
    private final CombinedCommodity commodity;
    /**
     * Chooses between floor and half-up rounding in roundSpreadCharge.
     */
    private final boolean roundToFloor;

    public SpanRisklessStrategy(CombinedCommodity commodity, List<? extends SpanMarginingResult> results, List<MarginablePricing> pricings, boolean roundToFloor) {
        this.results = results;
        this.pricings = pricings;
        this.commodity = commodity;
        this.roundToFloor = roundToFloor;

        resultIndexOfOrderByOrder = new HashMap<>();
        Set<MarginableOrder> totalOrders = new HashSet<>();
        for (int i = 0; i < results.size(); i++) {
            List<? extends MarginableOrder> orders = results.get(i).getOrders();
            totalOrders.addAll(orders);
            for (MarginableOrder order : orders) {
                resultIndexOfOrderByOrder.put(order, i);
            }
        }
        // The set drops orders held by more than one result, so no order lands in two groups.
        orderGroups = createOrderGroups(OrderGroupComparator.getSortedList(new ArrayList<>(totalOrders)));
    }

    @Override
    public IntMap<MarginableOrder> selectRiskyOrders(List<? extends MarginableOrder> orders, CoercedStrikeCalculator coercedStrikeCalculator, int scenarioIndex) {
        if (orders.isEmpty()) {
            return new IntHashMap<>();
        }

        IntMap<MarginableOrder> riskyByOrderIndex = new IntHashMap<>();
        IntMap<MarginableOrder> risklessByOrderIndex = new IntHashMap<>();
        // Holds every risky order plus each riskless futures spread; this is the set whose
        // combined spread charge is tested below.
        Set<MarginableOrder> spreadsAndRiskyOrders = new HashSet<>();

        for (int i = 0; i < orders.size(); i++) {
            MarginableOrder orderData = orders.get(i);
            List<MarginableOrder> groupOrders = getGroupOrders(orderData);
            if (isRisklessInternal(orderData, scenarioIndex, groupOrders, coercedStrikeCalculator)) {
                // Riskless orders from multi-order groups go into neither map, so they are not
                // returned as risky and skip the block checks below.
                if (groupOrders.size() == 1) {
                    risklessByOrderIndex.put(i, orderData);
                }
                if (orderData.isFuturesSpreadOrder()) {
                    spreadsAndRiskyOrders.add(orderData);
                }
            } else {
                riskyByOrderIndex.put(i, orderData);
                spreadsAndRiskyOrders.add(orderData);
            }
        }

        IntMap<MarginableOrder> spreadsByIndex = filterOrders(IS_FUTURE_SPREAD, risklessByOrderIndex);
        // The checks move orders all at once: if spreads plus risky orders raise the spread
        // charge, every single-order riskless spread becomes risky.
        if (!spreadsByIndex.isEmpty() && checkIncreasePositionSpreadCharge(spreadsAndRiskyOrders)) {
            riskyByOrderIndex.putAll(spreadsByIndex);
            risklessByOrderIndex.keySet().removeAll(spreadsByIndex.keySet());
        }

        // Runs after the spread check, so only riskless non-spreads from single-order groups
        // remain; if their summed BP effect is negative, all of them become risky together, e.g.
        // +30 and -50 sum to -20.
        IntMap<MarginableOrder> nonSpreadsByIndex = filterOrders(IS_FUTURE_SPREAD.negate(), risklessByOrderIndex);
        if (!nonSpreadsByIndex.isEmpty() && sumOrdersBPE(scenarioIndex, nonSpreadsByIndex.values(),
                coercedStrikeCalculator) < 0) {
            riskyByOrderIndex.putAll(nonSpreadsByIndex);
            risklessByOrderIndex.keySet().removeAll(nonSpreadsByIndex.keySet());
        }

        // Keys are positions in the input list, so callers can map each risky entry back to its
        // order.
        return riskyByOrderIndex;
    }

    /**
     * Copies matching entries into a new map and leaves the input unchanged.
     */
    private static IntMap<MarginableOrder> filterOrders(Predicate<MarginableOrder> criterion,
                                                 Map<Integer, MarginableOrder> ordersByIndex) {
        IntMap<MarginableOrder> matchingByIndex = new IntHashMap<>();
        for (Map.Entry<Integer, MarginableOrder> e : ordersByIndex.entrySet()) {
            if (criterion.test(e.getValue())) {
                matchingByIndex.put(e.getKey(), e.getValue());
            }
        }

        return matchingByIndex;
    }

    /**
     * Adds each order's BP effect in the given scenario; a NaN effect makes the sum NaN, which is
     * not below zero.
     */
    private double sumOrdersBPE(int scenarioIndex,
            Collection<MarginableOrder> orders, CoercedStrikeCalculator coercedStrikeCalculator) {
        double bpEffect = 0;

        for (MarginableOrder order : orders) {
            bpEffect += calculateOrderBPEffect(order, coercedStrikeCalculator, scenarioIndex);
        }

        return bpEffect;
    }

    private boolean checkIncreasePositionSpreadCharge(Collection<MarginableOrder> orders) {
        return TosMath.isPositive(estimateOrdersSpreadCharge(orders));
    }

    /**
     * For every component symbol, takes the first result whose position has that underlying
     * symbol, then computes the commodity spread charge twice over those results: once from
     * position deltas alone and once from deltas that include the given orders. Symbols with no
     * matching result are skipped.
     */
    private double estimateOrdersSpreadCharge(Collection<MarginableOrder> orders) {
        if (orders == null || orders.isEmpty()) {
            return 0;
        }

        Set<String> symbols = new HashSet<>();
        for (MarginableOrder order : orders) {
            for (int j = 0; j < order.getComponentCount(); j++) {
                symbols.add(order.getMarginableInstrument(j).getSymbol());
            }
        }

        List<SpanMarginingResult> calcResults = new ArrayList<>();
        Map<SpanMarginingResult, SpanNetDelta> positionDeltas = new HashMap<>();
        Map<SpanMarginingResult, SpanNetDelta> totalDeltas = new HashMap<>();
        for (String symbol : symbols) {
            for (SpanMarginingResult result : results) {
                if (symbol.equals(result.getPosition().getUnderlyingSymbol())) {
                    calcResults.add(result);
                    positionDeltas.put(result, result.getPositionSpanNetDelta());
                    totalDeltas.put(result, result.getSpanNetDeltaConsideringOrders(orders));
                    break;
                }
            }
        }

        double positionsSpreadCharge = SpanSpreadChargeCalculator.calculate(commodity, calcResults, positionDeltas);
        double withRisklessSpreadCharge = SpanSpreadChargeCalculator.calculate(commodity, calcResults, totalDeltas);

        // Charges are zero or negative, so this is positive when the orders raise the charge:
        // -100 alone and -200 with them give 100. Null or empty input gives 0, so the check is false.
        return positionsSpreadCharge - withRisklessSpreadCharge;
    }

    /**
     * Looks up the order's group first, so the order must belong to a result passed to the
     * constructor.
     */
    @Override
    public boolean isRiskless(MarginableOrder orderData, CoercedStrikeCalculator coercedStrikeCalculator,
        int scenarioIndex) {
        return isRisklessInternal(orderData, scenarioIndex, getGroupOrders(orderData), coercedStrikeCalculator);
    }

    /**
     * A risky target is reported riskless when another risky order in its group has a lower BP
     * effect, or an equal one earlier in the group, so only the worst risky order of a group stays
     * risky. Example: a target at -50 and another risky order at -80 gives true; with the other at
     * -30 it gives false.
     */
    private boolean isRisklessInternal(MarginableOrder targetOrder, int scenarioIndex, List<MarginableOrder> groupOrders,
                                         CoercedStrikeCalculator coercedStrikeCalculator) {
        int targetIndex = groupOrders.indexOf(targetOrder);
        double targetBpe = calculateOrderBPEffect(targetOrder, coercedStrikeCalculator, scenarioIndex);
        boolean targetRiskless = checkFitsRisklessConditions(targetOrder, targetBpe);

        // A target that already qualifies, or one alone in its group, needs no comparison with
        // other orders.
        if (targetRiskless || groupOrders.size() < 2) {
            return targetRiskless;
        }

        double worstBpe = targetBpe;
        int worstIndex = targetIndex;
        boolean[] riskless = new boolean[groupOrders.size()];
        // The target's slot becomes true only when a worse risky order first replaces it as the
        // worst, because the loop skips the target's own index.
        riskless[targetIndex] = false;
        for (int i = 0; i < groupOrders.size(); i++) {
            // break link from order sequence to next order sequence
            if (i == targetIndex || OrderGroupComparator.isNextGroup(groupOrders.get(i), targetOrder)) {
                continue;
            }

            MarginableOrder order = groupOrders.get(i);
            double orderBpe = calculateOrderBPEffect(order, coercedStrikeCalculator, scenarioIndex);
            boolean orderRisky = !checkFitsRisklessConditions(order, orderBpe);
            int bpeComparisonResult = MarginingUtil.compareBPEffects(orderBpe, worstBpe);
            // Ties go to the earlier order, so of two equal risky orders the first one in the
            // group stays worst.
            if (orderRisky && (bpeComparisonResult < 0 || (bpeComparisonResult == 0 && i < targetIndex))) {
                riskless[worstIndex] = true;
                worstBpe = orderBpe;
                worstIndex = i;
            }

            // Only the target's slot is read after the loop; the other slots do not change the
            // result.
            riskless[i] = !orderRisky;
        }

        return riskless[targetIndex];
    }

    private double calculateOrderBPEffect(MarginableOrder order,
        CoercedStrikeCalculator coercedStrikeCalculator, int scenarioIndex) {
        // A spread's BP effect sums the effect from each component's matching result and subtracts
        // that component's scaled share of the spread charge the spread alone would add.
        if (order.isFuturesSpreadOrder()) {
            double bpEffect = 0;
            // The charge is estimated for the spread by itself and computed once, before the
            // component loop.
            double spreadCharge = roundSpreadCharge(estimateOrdersSpreadCharge(Collections.singletonList(order)));
            for (int j = 0; j < order.getComponentCount(); j++) {
                MarginableInstrument instrument = order.getMarginableInstrument(j);
                // Only the first matching result per component counts; a component with no match
                // adds nothing.
                for (int i = 0; i < results.size(); i++) {
                    SpanMarginingResult result = results.get(i);
                    if (instrument.getSymbol().equals(result.getPosition().getUnderlyingSymbol())) {
                        bpEffect += result.calculateOrderBPEffect(order, scenarioIndex, pricings.get(i),
                                coercedStrikeCalculator);
                        bpEffect -= calculateSpreadComponentCharge(order, spreadCharge, result);
                        break;
                    }
                }
            }
            return bpEffect;
        } else {
            // Relies on the constructor's map, so the order must be held by some result.
            int resultIndex = resultIndexOfOrderByOrder.get(order);
            SpanMarginingResult result = results.get(resultIndex);
            return result.calculateOrderBPEffect(order, scenarioIndex, pricings.get(resultIndex),
                    coercedStrikeCalculator);
        }
    }

    /**
     * Splits the charge evenly across components and scales it by the result's risk multiplier and
     * delta scaling factor: a charge of 100 over 2 components, with multiplier 1.5 and factor 2,
     * gives 150.
     */
    private static double calculateSpreadComponentCharge(MarginableOrder order, double charge, SpanMarginingResult result) {
        double deltaScalingFactor = result.getRiskArrayParameters().getDeltaScalingFactor();
        double riskMultiplier = result.getRiskFinalMultiplier();

        return riskMultiplier * deltaScalingFactor * (charge / order.getComponentCount());
    }

    private boolean checkFitsRisklessConditions(MarginableOrder order, double orderBpe) {
        // A NaN effect counts as risky.
        if (Double.isNaN(orderBpe)) {
            return false;
        }
        // BP effect is positive, or zero while checkIncreasePositionSpreadCharge does not hold for the order
        return TosMath.isPositive(orderBpe)
                || (TosMath.isZero(orderBpe) && !checkIncreasePositionSpreadCharge(Collections.singleton(order)));
    }

    /**
     * Linear scan over the groups; returns null for an order not held by any result.
     */
    private List<MarginableOrder> getGroupOrders(MarginableOrder order) {
        for (List<MarginableOrder> group : orderGroups) {
            if (group.contains(order)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Splits the sorted list wherever isNextGroup holds for two neighbours: with A, B, C, D and a
     * break between B and C it yields [A, B] and [C, D]. An empty list gives no groups, and each
     * group has at least one order.
     */
    private static List<List<MarginableOrder>> createOrderGroups(List<MarginableOrder> orders) {
        List<List<MarginableOrder>> groups = new ArrayList<>();

        int i = 0;
        while (i < orders.size()) {
            List<MarginableOrder> group = new ArrayList<>(1);
            group.add(orders.get(i));

            do {
                i++;

                if (i >= orders.size()) {
                    break;
                }

                if (OrderGroupComparator.isNextGroup(orders.get(i - 1), orders.get(i))) {
                    break;
                }

                group.add(orders.get(i));
            } while (true);
            groups.add(group);
        }

        return groups;
    }

    private double roundSpreadCharge(double spreadCharge) {
        // Negating before and after rounds the magnitude of a negative charge: -12.6 becomes -12
        // with roundToFloor and -13 otherwise, while -12.4 becomes -12 either way.
        return roundToFloor ? -Math.floor(-spreadCharge) : -Math.round(-spreadCharge);
    }
}
