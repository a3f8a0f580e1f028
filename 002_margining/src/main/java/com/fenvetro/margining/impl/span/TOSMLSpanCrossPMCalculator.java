/*
 * Collects SPAN margining results and recomputes their cross-position margin per combined
 * commodity. updatePositionMargining pools results that share a commodity code into one group.
 * addStandaloneResult gives each result a group of its own, and both ignore results with no
 * combined commodity. recalculateCrossPositionMargin is meant to run after all results are added:
 * each group rebuilds its risk arrays under a shared riskless strategy, picks one worst scenario
 * for all members, hands out even shares of the rounded spread charge and settles rounding
 * leftovers. A final pass over the pooled groups only offsets a positive total buying power
 * effect.
 */
package com.fenvetro.margining.impl.span;

import com.fenvetro.logging.Logging;
import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.RisklessStrategy;
import com.fenvetro.margining.kit.span.CombinedCommodity;
import com.fenvetro.tos.math.SpanNetDelta;
import com.fenvetro.tos.math.TosMath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TOSMLSpanCrossPMCalculator implements SpanCrossPMCalculator, Serializable {
    private static final long serialVersionUID = -727181518450294081L;
    private final static Logging log = Logging.getLogging(TOSMLSpanCrossPMCalculator.class);

    static {
        // Debug output is off by default, and each debug message below is built only inside a
        // debugEnabled check, so string concatenation costs nothing while it stays off.
        log.configureDebugEnabled(false);
    }

    /*
     * This map contains result groups byCombinedCommodity.getCode() key.
     */
    private final Map<String, ResultGroup<SpanMarginingResult<? extends SpanMarginingResult.SpanResult>>> resultGroupsByCode = new HashMap<>(1);

    /**
     * Each entry holds exactly one result, since every addStandaloneResult call makes a fresh
     * group; these groups are recalculated but left out of preventPositiveBPE.
     */
    private final Collection<ResultGroup<SpanMarginingResult<? extends SpanMarginingResult.SpanResult>>> standaloneResults = new ArrayList<>();

    @Override
    public void updatePositionMargining(SpanMarginingResult<? extends SpanMarginingResult.SpanResult> result, MarginablePricing pricing) {
        // London results are flagged to round the spread charge up rather than to the nearest
        // whole unit; see roundSpreadCharge.
        updatePositionMargining(result, pricing, result instanceof LondonSpanMarginingResult);
    }

    private void updatePositionMargining(SpanMarginingResult<? extends SpanMarginingResult.SpanResult> result, MarginablePricing pricing,
        boolean roundToFloor) {
        CombinedCommodity combinedCommodity = result.getCombinedCommodity();
        if (combinedCommodity == null) {
            // since there is no commodity given then no cross position margin required
            return;
        }
        String commodityCode = combinedCommodity.getCode();
        ResultGroup<SpanMarginingResult<? extends SpanMarginingResult.SpanResult>> group = resultGroupsByCode.get(commodityCode);
        // The first result for a code creates the group and later results with the same code join
        // it, so every stored group has at least one result and the later division by its size
        // never sees zero.
        if (group == null) {
            if (log.debugEnabled()) {
                log.debug("Created SpanResultGroup: " + commodityCode + " " + result.getCombinedCommodity().getProducts());
            }
            resultGroupsByCode.put(commodityCode, group = new ResultGroup<>(combinedCommodity));
        }
        group.add(result, pricing, roundToFloor);
    }

    @Override
    public void addStandaloneResult(SpanMarginingResult<? extends SpanMarginingResult.SpanResult> result, MarginablePricing pricing) {
        addStandaloneResult(result, pricing, result instanceof LondonSpanMarginingResult);
    }

    private void addStandaloneResult(SpanMarginingResult<? extends SpanMarginingResult.SpanResult> result, MarginablePricing pricing,
        boolean roundToFloor)
    {
        CombinedCommodity combinedCommodity = result.getCombinedCommodity();
        if (combinedCommodity == null) {
            // since there is no commodity given then no cross position margin required
            return;
        }
        // This group is never looked up or shared, even when another result has the same commodity
        // code.
        ResultGroup<SpanMarginingResult<? extends SpanMarginingResult.SpanResult>> group = new ResultGroup<>(combinedCommodity);
        if (log.debugEnabled()) {
            log.debug("Created standalone SpanResultGroup: " + combinedCommodity.getCode() + " " + result.getCombinedCommodity().getProducts());
        }
        group.add(result, pricing, roundToFloor);
        standaloneResults.add(group);
    }

    @Override
    public void recalculateCrossPositionMargin(CoercedStrikeCalculator coercedStrikeCalculator) {
        for (ResultGroup<SpanMarginingResult<? extends SpanMarginingResult.SpanResult>> group : resultGroupsByCode.values()) {
            group.recalculateCrossPositionMargin(coercedStrikeCalculator);
        }
        for (ResultGroup<SpanMarginingResult<? extends SpanMarginingResult.SpanResult>> group : standaloneResults) {
            group.recalculateCrossPositionMargin(coercedStrikeCalculator);
        }
        // Runs after every group is rebuilt, because it reads the recomputed buying power effects.
        preventPositiveBPE(coercedStrikeCalculator);
    }

    /**
     * Prevent adding positive Buying Power Effect for risky position to BP.
     */
    private void preventPositiveBPE(CoercedStrikeCalculator coercedStrikeCalculator) {
        List<SpanMarginingResult<? extends SpanMarginingResult.SpanResult>> positiveBpeResults = new ArrayList<>();
        double totalBpeSum = 0;
        for (ResultGroup<SpanMarginingResult<? extends SpanMarginingResult.SpanResult>> group : resultGroupsByCode.values()) {
            for (int i = 0; i < group.results.size(); i++) {
                SpanMarginingResult<? extends SpanMarginingResult.SpanResult> result = group.results.get(i);

                if (result.isInitialized()) {
                    double orderCost = result.getRiskyOrdersCost();
                    // Negative order costs are taken off the effect while positive ones are
                    // ignored: an effect of 50 with an order cost of -20 gives 70, and with an
                    // order cost of 15 it stays 50. Results that are not initialized, or whose
                    // order cost is NaN, add nothing.
                    if (!Double.isNaN(orderCost)) {
                        // We are determining BPE without any strategy margin
                        double bpe = result.getBPEffect(null, null, coercedStrikeCalculator)
                            - (orderCost > 0 ? 0 : orderCost);

                        totalBpeSum += bpe;
                        if (bpe > 0) {
                            positiveBpeResults.add(result);
                        }
                    }
                }
            }
        }
        // A positive total implies at least one positive entry, so the divisor is never zero.
        // Example: effects of 30, 10 and -20 sum to 20, so each of the two positive results has
        // its equity lowered by 10.
        if (totalBpeSum > 0) {
            double compensatingPart = totalBpeSum / positiveBpeResults.size();
            for (SpanMarginingResult<? extends SpanMarginingResult.SpanResult> result : positiveBpeResults) {
                result.adjustEquity(-compensatingPart);
            }
        }
    }

    /**
     * Keeps results and their pricings in two parallel lists that add appends together, so index i
     * of one always matches index i of the other.
     */
    private static class ResultGroup<T extends SpanMarginingResult<? extends SpanMarginingResult.SpanResult>> implements Serializable {
        private static final long serialVersionUID = 3327837226980452263L;

        private final CombinedCommodity commodity;
        private boolean roundToFloor;
        private final List<T> results = new ArrayList<>(1);
        private final List<MarginablePricing> pricings = new ArrayList<>(1);

        private ResultGroup(CombinedCommodity commodity) {
            this.commodity = commodity;
        }

        public void add(T result, MarginablePricing pricing, boolean roundToFloor) {
            results.add(result);
            pricings.add(pricing);
            // The flag is overwritten on every add, so the group rounds according to the most
            // recently added result.
            this.roundToFloor = roundToFloor;
        }

        public void recalculateCrossPositionMargin(CoercedStrikeCalculator coercedStrikeCalculator) {
            if (log.debugEnabled()) {
                log.debug("Recalculating cross-position margin for " + commodity.getCode() + " size = " + results.size());
            }

            recalculateRiskArrays(coercedStrikeCalculator);
            // One scenario index is chosen for the whole group and passed to every member, so all
            // results are rebuilt against the same scenario.
            int worstIndex = getWorstRiskIndex(coercedStrikeCalculator);

            rebuildUnderlyingRisks(coercedStrikeCalculator, worstIndex);

            Map<T, SpanNetDelta> deltas = new HashMap<>();
            for (T result : results) {
                deltas.put(result, result.getSpanNetDelta());
            }
            double spreadCharge = roundSpreadCharge(SpanSpreadChargeCalculator.calculate(commodity, results, deltas));
            // Each member carries an equal share: a rounded charge of 10 over three results gives
            // 3.333... each.
            spreadCharge /= results.size();

            rebuildResults(coercedStrikeCalculator, worstIndex, spreadCharge);
            double minimumRisk = getMinimum();

            double worstScenarioValue = getMargin(worstIndex);
            // When the summed minimum exceeds the summed margin at the chosen scenario, every
            // member receives -1 instead of that scenario index.
            updateWorstLossIndex(minimumRisk > worstScenarioValue ? -1 : worstIndex);

            // There may be a rounding difference between round(N*x) and N*round(x) which creates some extra margin
            // That difference goes to the first result whose worst-loss scenario value isn't NaN
            // additionalRiskValue is intended for such purpose
            double maximumRisk = getMaximumRiskValue();
            double rawMaximumRisk = -getRawMaximumRiskValue();
            // Example: raw values summing to -10.4 give 10.4, which rounds to 10, so the group
            // figure is -10; if the per-result values sum to -11, an extra 1 is booked on one
            // result.
            double rawWorstScenarioValue = -Math.round(rawMaximumRisk);
            if (!TosMath.equals(rawWorstScenarioValue, maximumRisk)) {
                setAdditionalValue(rawWorstScenarioValue - maximumRisk);
            }
        }

        private double roundSpreadCharge(double spreadCharge) {
            // Both branches negate around the rounding. With the flag set this is the ceiling, so
            // 2.3 becomes 3. Otherwise Math.round rounds -2.5 to -2, so 2.5 becomes 2 and 2.3
            // becomes 2, with halves going down.
            return roundToFloor ? -Math.floor(-spreadCharge) : -Math.round(-spreadCharge);
        }

        private void setAdditionalValue(double value) {
            if (!Double.isNaN(value)) {
                for (T result : results) {
                    // Only the first eligible result takes the difference, so the group total
                    // changes once; if every worst-loss value is NaN, nothing is set.
                    if (!Double.isNaN(result.getScenarioValue(result.getWorstLossIndex()))) {
                        result.setAdditionalRiskValue(value);
                        break;
                    }
                }
            }
        }

        private double getRawMaximumRiskValue() {
            double value = 0;
            for (T result : results) {
                // Summed at each result's own worst-loss index, which updateWorstLossIndex has
                // just set, unlike getMargin, which uses one shared index.
                value += result.getRawScenarioValue(result.getWorstLossIndex());
            }
            return value;
        }

        private double getMaximumRiskValue() {
            double value = 0;
            for (T result : results) {
                value += result.getScenarioValue(result.getWorstLossIndex());
            }
            return value;
        }

        /**
         * Override it to use custom calculating rules.
         */
        protected void rebuildUnderlyingRisks(CoercedStrikeCalculator coercedStrikeCalculator, int worstIndex) {
            for (T result : results) {
                result.rebuildUnderlyingRisks(coercedStrikeCalculator, worstIndex);
            }
        }

        private void rebuildResults(CoercedStrikeCalculator coercedStrikeCalculator, int worstIndex, double spreadCharge) {
            for (int i = 0; i < results.size(); i++) {
                T spanMarginingResult = results.get(i);
                spanMarginingResult.setSpreadCharge(spreadCharge);
                // pricings.get(i) pairs with results.get(i) because add appends both at once; the
                // spread charge is stored on the result before it is rebuilt.
                spanMarginingResult.rebuildResult(pricings.get(i), coercedStrikeCalculator, worstIndex);
            }
        }

        private void updateWorstLossIndex(int worstIndex) {
            for (T result : results) {
                result.updateWorstLossIndex(worstIndex);
            }
        }

        private void recalculateRiskArrays(CoercedStrikeCalculator coercedStrikeCalculator) {
            // A single strategy instance is built from the whole group and shared by every member
            // before any risk array is recomputed.
            final RisklessStrategy strategy = createSpanRisklessStrategy();
            for (int i = 0; i < results.size(); i++) {
                T result = results.get(i);
                result.setRisklessStrategy(strategy);
                result.recalculateRiskArrays(pricings.get(i), coercedStrikeCalculator);
            }
        }

        /**
         * Override it to use different type of {@link SpanRisklessStrategy}.
         */
        protected RisklessStrategy createSpanRisklessStrategy() {
            return new SpanRisklessStrategy(commodity, results, pricings, roundToFloor);
        }

        private double getMargin(int index) {
            double value = 0;
            for (T result : results) {
                value += result.getMargin(index);
            }
            return value;
        }

        private double getMinimum() {
            double value = 0;
            for (T result : results) {
                value += result.getMinimum();
            }
            return value;
        }

        private int getWorstRiskIndex(CoercedStrikeCalculator coercedStrikeCalculator) {
            // A single member delegates the choice to its own result instead of summing across
            // scenarios.
            if (results.size() == 1) {
                // calculate results for single combined commodity
                return results.get(0).getWorstRiskIndex(pricings.get(0), coercedStrikeCalculator);
            }

            // All members are taken to have the first result's scenario count, and risks are
            // summed across members for each scenario.
            int scenarioCount = results.get(0).getScenarioCount();
            double[] groupRisks = new double[scenarioCount];
            for (int scenario = 0; scenario < scenarioCount; scenario++) {
                double value = 0;
                for (int resultIndex = 0; resultIndex < results.size(); resultIndex++) {
                    T result = results.get(resultIndex);
                    value += result.getWorstRiskAt(scenario, pricings.get(resultIndex), coercedStrikeCalculator);
                }
                groupRisks[scenario] = value;
            }

            int worstRiskIndex = 0;
            // The lowest summed value counts as the worst. Because the comparison is a strict
            // less-than, ties keep the earlier scenario, e.g. sums of 5, -8 and -8 give index 1.
            for (int i = 1; i < scenarioCount; ++i) {
                if (groupRisks[i] < groupRisks[worstRiskIndex])
                    worstRiskIndex = i;
            }
            return worstRiskIndex;
        }

    }
}
