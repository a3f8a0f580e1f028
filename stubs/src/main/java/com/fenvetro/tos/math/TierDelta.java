/* Stand-in for the maker's outside library com.fenvetro.tos.math: SPAN delta bookkeeping of one spread tier. */
package com.fenvetro.tos.math;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Delta of one SPAN spread tier. Rules (NaN deltas count as 0):
 * <ul>
 * <li>{@link #addDelta} keeps the SpanNetDelta objects by contract period start; {@link #calculate} reads their
 * current values (the series-spread pass has already moved consumed delta from positive/negative to allocated)
 * and sums them per start into {@link DeltaPair}s.</li>
 * <li>Compensated delta = min(sum of positive, |sum of negative|): the delta offsetting inside the tier, used once
 * by a same-tier spread; {@link #freeCompensatedDelta} sets it to 0.</li>
 * <li>Extra delta = sum of positive + sum of negative: the signed net delta left for spreads between tiers.
 * Callers pass leg delta times spreads, positive whatever the extra delta's sign, after checking the leg sides
 * against the signs; so {@link #reduceExtraDelta} takes the amount off the magnitude, keeping the sign and
 * stopping at 0.</li>
 * <li>The delta pairs are fixed by calculate(); tier spreads do not change them.</li>
 * </ul>
 */
public class TierDelta {
    private final SortedMap<Long, List<SpanNetDelta>> deltas = new TreeMap<>();
    private final SortedMap<Long, DeltaPair> deltaPairs = new TreeMap<>();
    private double compensatedDelta;
    private double extraDelta;

    public void addDelta(long contractPeriodStart, SpanNetDelta delta) {
        deltas.computeIfAbsent(contractPeriodStart, start -> new ArrayList<>()).add(delta);
    }

    public void calculate() {
        deltaPairs.clear();
        double positive = 0;
        double negative = 0;
        for (Map.Entry<Long, List<SpanNetDelta>> entry : deltas.entrySet()) {
            DeltaPair pair = new DeltaPair();
            for (SpanNetDelta delta : entry.getValue()) {
                pair.add(createTotalDelta(delta));
            }
            deltaPairs.put(entry.getKey(), pair);
            positive += pair.positiveDelta;
            negative += pair.negativeDelta;
        }
        compensatedDelta = Math.min(positive, -negative);
        extraDelta = TosMath.isZero(positive + negative) ? 0 : positive + negative;
    }

    public double getCompensatedAbsoluteValue() {
        return compensatedDelta;
    }

    public void freeCompensatedDelta() {
        compensatedDelta = 0;
    }

    public double getExtraDelta() {
        return extraDelta;
    }

    /**
     * Takes |amount| off the magnitude of the extra delta; the rest keeps its sign and never passes 0.
     */
    public void reduceExtraDelta(double amount) {
        double rest = Math.abs(extraDelta) - (Double.isNaN(amount) ? 0 : Math.abs(amount));
        extraDelta = TosMath.isPositive(rest) ? Math.copySign(rest, extraDelta) : 0;
    }

    /**
     * Pairs by contract period start, as of the last {@link #calculate}.
     */
    public SortedMap<Long, DeltaPair> getDeltaPairs() {
        return deltaPairs;
    }

    /**
     * The current (unallocated) positive and negative and the allocated delta of one net delta.
     */
    public static DeltaPair createTotalDelta(SpanNetDelta delta) {
        DeltaPair pair = new DeltaPair();
        pair.positiveDelta = valueOf(delta.getPositiveDelta());
        pair.negativeDelta = valueOf(delta.getNegativeDelta());
        pair.allocatedDelta = valueOf(delta.getAllocatedDelta());
        return pair;
    }

    private static double valueOf(double delta) {
        return Double.isNaN(delta) ? 0 : delta;
    }

    /**
     * Positive delta, negative delta (stored negative) and allocated delta.
     */
    public static class DeltaPair {
        private double positiveDelta;
        private double negativeDelta;
        private double allocatedDelta;

        private void add(DeltaPair pair) {
            positiveDelta += pair.positiveDelta;
            negativeDelta += pair.negativeDelta;
            allocatedDelta += pair.allocatedDelta;
        }

        public double getPositiveDelta() {
            return positiveDelta;
        }

        public double getNegativeDelta() {
            return negativeDelta;
        }

        public double getAllocatedDelta() {
            return allocatedDelta;
        }
    }
}
