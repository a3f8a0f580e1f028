/*
 * Computes the SPAN spread adjustment for one combined commodity from per-position margining
 * results and their net deltas. A series-intracommodity pass groups futures deltas by contract
 * month and matches them against prioritised month spreads, writing the used deltas back into the
 * shared SpanNetDelta objects. A second pass builds per-tier deltas from the same map, consumes
 * them with prioritised tier spreads, and then may add a delivery charge over delta pairs merged
 * by time key. Both passes run only for the TABLE charge method, and their sum is returned
 * negated. Spread lists are copied before sorting, so the commodity's own lists keep their order.
 */
package com.fenvetro.margining.impl.span;

import com.fenvetro.margining.kit.span.ChargeSpread;
import com.fenvetro.margining.kit.span.CombinedCommodity;
import com.fenvetro.margining.kit.span.SeriesIntracommoditySpreadCharge;
import com.fenvetro.margining.kit.span.SpreadChargeParameters;
import com.fenvetro.tos.math.SpanNetDelta;
import com.fenvetro.tos.math.TierDelta;
import com.fenvetro.tos.math.TosMath;
import com.fenvetro.tos.util.FuturesExpiration;
import com.fenvetro.tos.util.SymbolTimes;
import com.fenvetro.tos.util.SymbolUtil;
import com.fenvetro.util.IntHashMap;
import com.fenvetro.util.IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import static java.lang.Math.abs;
import static java.lang.Math.min;
import static java.util.Comparator.comparing;
import static java.util.Comparator.comparingInt;

/**
 * Calculates spread charges for series intracommodity spreads, tier spreads and delivery charges.
 */
public class SpanSpreadChargeCalculator {
    /**
     * Orders spreads by ascending priority value, so a lower number is evaluated first and gets
     * first claim on the available deltas.
     */
    private static final Comparator<ChargeSpread> CHARGE_SPREAD_COMPARATOR =
            comparingInt(ChargeSpread::getPriority);

    /**
     * Same ordering for series-intracommodity spreads; getPriority must return a Comparable type
     * for comparing to apply.
     */
    private static final Comparator<SeriesIntracommoditySpreadCharge> CHARGE_INTRA_SPREAD_COMPARATOR =
            comparing(SeriesIntracommoditySpreadCharge::getPriority);

    /**
     * Only static methods are offered; no instances are created.
     */
    private SpanSpreadChargeCalculator() {

    }

    /**
     * Calculates spread charge offsets or spread credits
     */
    public static double calculate(CombinedCommodity commodity,
                                   List<? extends SpanMarginingResult> results,
                                   Map<? extends SpanMarginingResult, SpanNetDelta> deltas) {
        // The intra-series pass must run first: it lowers the positive, negative, allocated and
        // position deltas inside the SpanNetDelta values of deltas, and the tier pass reads that
        // same map afterwards. Both totals are charges, so the result is their negated sum.
        double overallSpreadCharge = -calculateSeriesIntraSpreadCharge(results, deltas, commodity);
        overallSpreadCharge -= calculateOverallSpreadCharge(results, deltas, commodity);
        return overallSpreadCharge;
    }

    private static double calculateSeriesIntraSpreadCharge(List<? extends SpanMarginingResult> results,
                                                           Map<? extends SpanMarginingResult, SpanNetDelta> deltas,
                                                           CombinedCommodity commodity) {
        SpreadChargeParameters spreadChargeParameters = commodity.getChargeParameters();
        // Any charge method other than TABLE yields no intra-series charge.
        if (spreadChargeParameters.getChargeMethod() != SpreadChargeParameters.SpreadChargeMethod.TABLE) {
            return 0;
        }

        List<SeriesIntracommoditySpreadCharge> spreads
                = new ArrayList<>(spreadChargeParameters.getSeriesIntracommoditySpreads());

        spreads.sort(CHARGE_INTRA_SPREAD_COMPARATOR);

        double result = 0;

        // Maps a contract-month string to the combined deltas of every futures result expiring in
        // that month; a missing key later means a spread leg has no position.
        Map<String, SpreadLegGroup> map = new HashMap<>();
        for (SpanMarginingResult item : results) {
            String symbol = item.getPosition().getMarginableInstrument(0).getSymbol();
            // Options and other non-futures results take no part in series intracommodity spreads;
            // only the first instrument of each position is looked at.
            if (!SymbolUtil.isFuturesSymbol(symbol)) {
                continue;
            }
            String contractMonth = FuturesExpiration.fromFutures(symbol).toExpirationString();
            SpreadLegGroup legGroup = map.get(contractMonth);
            if (legGroup == null) {
                legGroup = new SpreadLegGroup();
                map.put(contractMonth, legGroup);
            }
            // deltas must hold an entry for every futures result; the IntraSpanDelta keeps a
            // reference, so later reductions reach the SpanNetDelta itself.
            legGroup.addDelta(new IntraSpanDelta(deltas.get(item)));
        }

        for (SeriesIntracommoditySpreadCharge spread : spreads) {
            // -1 marks that no leg has been seen yet. Direction 1 counts spreads whose side-1 legs
            // draw on positive delta and other legs on negative delta; direction 2 is the mirror
            // image.
            double overallSpreadsAvailable1 = -1;
            double overallSpreadsAvailable2 = -1;
            for (SeriesIntracommoditySpreadCharge.Leg leg : spread.getLegs()) {
                SpreadLegGroup legGroup = map.get(leg.getContractMonth());
                // A leg month with no futures position makes the whole spread unavailable;
                // resetting both counts to -1 lets the check below skip it.
                if (legGroup == null) {
                    overallSpreadsAvailable1 = -1;
                    overallSpreadsAvailable2 = -1;
                    break;
                }
                double spreadsAvailable1, spreadsAvailable2;
                if (leg.getSide() == 1) {
                    // The number of spreads a leg can support is its group delta divided by the
                    // leg's delta ratio, e.g. positive delta 3 over ratio 1 gives 3.
                    spreadsAvailable1 = abs(legGroup.getPositiveDelta() / leg.getDelta());
                    spreadsAvailable2 = abs(legGroup.getNegativeDelta() / leg.getDelta());
                } else {
                    spreadsAvailable1 = abs(legGroup.getNegativeDelta() / leg.getDelta());
                    spreadsAvailable2 = abs(legGroup.getPositiveDelta() / leg.getDelta());
                }
                if (overallSpreadsAvailable1 == -1) {
                    overallSpreadsAvailable1 = spreadsAvailable1;
                    overallSpreadsAvailable2 = spreadsAvailable2;
                    continue;
                }

                // The spread count in each direction is limited by its scarcest leg.
                if (TosMath.compare(spreadsAvailable1, overallSpreadsAvailable1) < 0) {
                    overallSpreadsAvailable1 = spreadsAvailable1;
                }
                if (TosMath.compare(spreadsAvailable2, overallSpreadsAvailable2) < 0) {
                    overallSpreadsAvailable2 = spreadsAvailable2;
                }
            }
            // Skips spreads with a missing month, no legs, or nothing available in either
            // direction.
            if (overallSpreadsAvailable1 <= 0 && overallSpreadsAvailable2 <= 0) {
                continue;
            }
            double spreadAvailable;
            // Example: legs A (side 1, ratio 1) and B (other side, ratio 1), A positive 3, B
            // negative -2. Direction 1 gives min(3, 2) = 2 and direction 2 gives 0, so 2 spreads
            // are formed, 2 is taken from A's positive and B's negative delta, and 2 * rate is
            // charged. Ties go to direction 1.
            if (TosMath.compare(overallSpreadsAvailable1, overallSpreadsAvailable2) >= 0) {
                spreadAvailable = overallSpreadsAvailable1;
                for (SeriesIntracommoditySpreadCharge.Leg leg : spread.getLegs()) {
                    SpreadLegGroup legGroup = map.get(leg.getContractMonth());
                    // Consuming delta here keeps lower-priority spreads from reusing it.
                    legGroup.reduceDelta(abs(overallSpreadsAvailable1 * leg.getDelta()), leg.getSide() == 1);
                }
            } else {
                spreadAvailable = overallSpreadsAvailable2;
                for (SeriesIntracommoditySpreadCharge.Leg leg : spread.getLegs()) {
                    SpreadLegGroup legGroup = map.get(leg.getContractMonth());
                    // Direction 2 reverses which side each leg draws from.
                    legGroup.reduceDelta(abs(overallSpreadsAvailable2 * leg.getDelta()), leg.getSide() != 1);
                }
            }

            result += spreadAvailable * spread.getRate();
        }

        return result;
    }

    private static double calculateOverallSpreadCharge(List<? extends SpanMarginingResult> results,
                                                       Map<? extends SpanMarginingResult, SpanNetDelta> deltas,
                                                       CombinedCommodity commodity) {
        SpreadChargeParameters spreadChargeParameters = commodity.getChargeParameters();
        if (spreadChargeParameters.getChargeMethod() != SpreadChargeParameters.SpreadChargeMethod.TABLE) {
            return 0;
        }

        List<ChargeSpread> spreads = new ArrayList<>(spreadChargeParameters.getSpreads());

        spreads.sort(CHARGE_SPREAD_COMPARATOR);
        // Built after the intra-series pass, so the tiers read the SpanNetDelta values as that
        // pass left them.
        IntMap<TierDelta> tierDeltas = calculateTierDeltas(results, deltas, commodity);

        double result = 0;

        for (ChargeSpread spread : spreads) {
            boolean sameTier = sameTier(spread);
            // A spread is tried when its legs share one tier and there are exactly two of them, or
            // when its legs span tiers and isChargeSpreadDenied finds the tier deltas compatible.
            if ((sameTier || !isChargeSpreadDenied(spread, tierDeltas))
                    && (!sameTier || spread.getLegs().size() == 2)) { // same-tier spreads are allowed only as pairs
                double overallSpreadsAvailable = -1;
                if (sameTier) {
                    ChargeSpread.Leg leg0 = spread.getLegs().get(0);
                    TierDelta tierDelta = tierDeltas.get(leg0.getTier());
                    // Same-tier spreads use the tier's compensated delta, scaled by the first
                    // leg's ratio only.
                    overallSpreadsAvailable = abs(tierDelta.getCompensatedAbsoluteValue() / leg0.getDelta());

                    if (!TosMath.equals(overallSpreadsAvailable, 0)) {
                        tierDelta.freeCompensatedDelta();
                        result += overallSpreadsAvailable * spread.getRate();
                    }
                } else {
                    for (ChargeSpread.Leg leg : spread.getLegs()) {
                        // Inter-tier spreads divide each tier's extra delta by the leg ratio; the
                        // smallest result over the legs is the spread count.
                        double spreadsAvailable = abs(tierDeltas.get(leg.getTier()).getExtraDelta()
                                / leg.getDelta());
                        if (overallSpreadsAvailable == -1) {
                            overallSpreadsAvailable = spreadsAvailable;
                            continue;
                        }

                        if (TosMath.compare(spreadsAvailable, overallSpreadsAvailable) < 0) {
                            overallSpreadsAvailable = spreadsAvailable;
                        }
                    }
                    if (!TosMath.equals(overallSpreadsAvailable, 0)) {
                        for (ChargeSpread.Leg leg : spread.getLegs()) {
                            TierDelta delta = tierDeltas.get(leg.getTier());
                            // Passes the signed product of leg ratio and spread count, e.g. ratio
                            // -2 and 3 spreads pass -6.
                            delta.reduceExtraDelta(leg.getDelta() * overallSpreadsAvailable);
                        }
                        result += overallSpreadsAvailable * spread.getRate();
                    }
                }
            }
        }
        // The delivery charge is added when at least one result allows it.
        if (shouldCalculateDeliveryCharge(results)) {
            SortedMap<Long, TierDelta.DeltaPair> deltaPairs = new TreeMap<>();
            // Pairs from all tiers go into one map sorted by key; a key found in several tiers
            // keeps the pair from whichever tier values() yields last.
            tierDeltas.values().forEach(tierDelta -> deltaPairs.putAll(tierDelta.getDeltaPairs()));
            result += calculateDeliveryCharge(deltaPairs, commodity);
        }

        return result;
    }


    /**
     * True when every leg uses the first leg's tier; a one-leg spread counts as same-tier.
     * Requires at least one leg.
     */
    private static boolean sameTier(ChargeSpread spread) {
        boolean same = true;
        ChargeSpread.Leg firstLeg = spread.getLegs().get(0);
        for (int i = 1, n = spread.getLegs().size(); i < n && same; i++) {
            ChargeSpread.Leg leg = spread.getLegs().get(i);
            same = leg.getTier() == firstLeg.getTier();
        }
        return same;
    }

    /**
     * Returns true when the tier deltas cannot form this spread: the first leg's tier must have
     * non-zero extra delta, every leg on the same side must carry the same sign as the first, and
     * every leg on the other side a non-zero delta of opposite sign. Example: first tier +5,
     * same-side tier +3 and opposite-side tier -4 is allowed; making the opposite tier +4 denies
     * it.
     */
    private static boolean isChargeSpreadDenied(ChargeSpread spread, IntMap<TierDelta> tierDeltas) {
        ChargeSpread.Leg firstLeg = spread.getLegs().get(0);
        TierDelta firstLegDelta = tierDeltas.get(firstLeg.getTier());
        if (firstLegDelta.getExtraDelta() == 0D) {
            return true;
        }
        for (int i = 1; i < spread.getLegs().size(); i++) {
            ChargeSpread.Leg leg = spread.getLegs().get(i);
            TierDelta legDelta = tierDeltas.get(leg.getTier());
            if (TosMath.equals(leg.getSide(), firstLeg.getSide())) {
                if (TosMath.haveDifferentSigns(legDelta.getExtraDelta(), firstLegDelta.getExtraDelta())) {
                    return true;
                }
            } else if (TosMath.isZero(legDelta.getExtraDelta())
                    || !TosMath.haveDifferentSigns(legDelta.getExtraDelta(), firstLegDelta.getExtraDelta())) {
                return true;
            }

        }
        return false;
    }

    private static boolean shouldCalculateDeliveryCharge(List<? extends SpanMarginingResult> results) {
        // True as soon as any result allows a delivery charge; an empty list gives false.
        return results.stream().anyMatch(SpanMarginingResult::deliveryChargeAllowed);
    }

    private static IntMap<TierDelta> calculateTierDeltas(List<? extends SpanMarginingResult> results,
                                                         Map<? extends SpanMarginingResult, SpanNetDelta> deltas,
                                                         CombinedCommodity commodity) {
        // Each configured tier starts with an empty TierDelta keyed by its number.
        List<SpreadChargeParameters.Tier> tiers = commodity.getChargeParameters().getTiers();
        IntMap<TierDelta> tierDeltas = new IntHashMap<>(tiers.size());
        for (SpreadChargeParameters.Tier tier : tiers) {
            tierDeltas.put(tier.getNumber(), new TierDelta());
        }
        for (SpanMarginingResult result : results) {
            SymbolTimes.Period period = SymbolTimes.getContractPeriod(result.getPosition()
                    .getMarginableInstrument(0).getSymbol());
            // Results whose first-instrument symbol has no contract period fall into no tier.
            if (period == null) {
                continue;
            }

            for (SpreadChargeParameters.Tier tier : tiers) {
                // A period joins the first tier in list order that it overlaps: its start lies in
                // [tierStart, tierEnd), its end lies in (tierStart, tierEnd], or it starts before
                // and ends after the tier. E.g. tier [100, 200) takes a period 150 to 250 by the
                // first test and 50 to 300 by the third; a period crossing several tiers is
                // counted once.
                if (tier.getStartTime() <= period.start && period.start < tier.getEndTime()
                        || tier.getStartTime() < period.end && period.end <= tier.getEndTime()
                        || tier.getStartTime() > period.start && period.end > tier.getEndTime()) {
                    TierDelta delta = tierDeltas.get(tier.getNumber());
                    // The period start is passed as the time key for this delta.
                    delta.addDelta(period.start, deltas.get(result));
                    break;
                }
            }
        }

        for (TierDelta delta : tierDeltas.values()) {
            // calculate runs once all deltas are added, before any spread reads a tier.
            delta.calculate();
        }

        return tierDeltas;
    }

    private static double calculateDeliveryCharge(SortedMap<Long, TierDelta.DeltaPair> deltaMap,
                                                  CombinedCommodity commodity) {
        SpreadChargeParameters deliveryChargeParameters = commodity.getDeliveryChargeParameters();

        // No delivery parameters, or a method other than TABLE, means no delivery charge.
        if (deliveryChargeParameters == null
                || deliveryChargeParameters.getChargeMethod() != SpreadChargeParameters.SpreadChargeMethod.TABLE) {
            return 0;
        }
        double deliveryCharge = 0;

        for (ChargeSpread chargeSpread : deliveryChargeParameters.getSpreads()) {
            // Find a tier to which the delivery spread belongs
            int tierID = chargeSpread.getLegs().get(0).getTier();
            // Only the first leg's tier is used; if no delivery tier has that number, the spread
            // adds nothing.
            for (SpreadChargeParameters.Tier tier : deliveryChargeParameters.getTiers()) {
                if (tier.getNumber() == tierID) {
                    Map<Long, TierDelta.DeltaPair> deltas =
                            getDeltaRange(tier.getStartTime(), tier.getEndTime(), deltaMap);
                    for (TierDelta.DeltaPair delta : deltas.values()) {
                        // Unallocated delta is the sum of the pair's positive and negative parts.
                        // Allocated delta is charged at rate and unallocated delta at rate2, both
                        // by magnitude, e.g. allocated 2, positive 3, negative -1, rate 10 and
                        // rate2 4 give 20 + 8 = 28.
                        double unallocatedDelta = delta.getPositiveDelta() + delta.getNegativeDelta();
                        deliveryCharge += abs(delta.getAllocatedDelta()) * chargeSpread.getRate()
                                + abs(unallocatedDelta) * chargeSpread.getRate2();
                    }
                    break;
                }
            }
        }
        return deliveryCharge;
    }

    private static SortedMap<Long, TierDelta.DeltaPair> getDeltaRange(long startTime, long endTime,
                                                                      SortedMap<Long, TierDelta.DeltaPair> deltaMap) {
        // A zero bound means open-ended. Both bounds are inclusive, so endTime gets +1 for the
        // exclusive upper bound of headMap and subMap. E.g. 0 and 500 returns keys up to 500; 100
        // and 0 returns keys from 100 upward.
        if (startTime == 0) {
            return endTime == 0 ? deltaMap : deltaMap.headMap(endTime + 1);
        }
        return endTime == 0 ? deltaMap.tailMap(startTime) : deltaMap.subMap(startTime, endTime + 1);
    }

    /**
     * Sums the positive and negative deltas of every futures result in one contract month;
     * negativeDelta moves toward zero by addition when it is reduced.
     */
    private static class SpreadLegGroup {
        private final List<IntraSpanDelta> deltaIntras = new ArrayList<>();

        private double positiveDelta;
        private double negativeDelta;

        public void addDelta(IntraSpanDelta deltaIntra) {
            deltaIntras.add(deltaIntra);
            positiveDelta += deltaIntra.getPositiveDelta();
            negativeDelta += deltaIntra.getNegativeDelta();
        }

        public double getPositiveDelta() {
            return positiveDelta;
        }

        public double getNegativeDelta() {
            return negativeDelta;
        }

        /**
         * Takes delta from members in insertion order until the request is used up, adjusting the
         * group total by what each member actually gave; if the members together hold less, the
         * remainder is dropped.
         */
        public void reduceDelta(double delta, boolean positive) {
            for (IntraSpanDelta item : deltaIntras) {
                double reducedValue = item.reduceDelta(delta, positive);
                if (positive) {
                    positiveDelta -= reducedValue;
                } else {
                    negativeDelta += reducedValue;
                }
                delta -= reducedValue;
                if (TosMath.isZero(delta)) {
                    return;
                }
            }
        }
    }

    /**
     * Wraps one result's SpanNetDelta and tracks its remaining positive and negative delta while
     * intra-series spreads consume it, writing every change back into the wrapped object.
     */
    private static class IntraSpanDelta {
        private final SpanNetDelta delta;

        private double positiveDelta;
        private double negativeDelta;

        private IntraSpanDelta(SpanNetDelta delta) {
            this.delta = delta;
            // Starting values come from TierDelta.createTotalDelta.
            TierDelta.DeltaPair deltaPair = TierDelta.createTotalDelta(delta);
            positiveDelta = deltaPair.getPositiveDelta();
            negativeDelta = deltaPair.getNegativeDelta();
        }

        public double getPositiveDelta() {
            return positiveDelta;
        }

        public double getNegativeDelta() {
            return negativeDelta;
        }

        /**
         * Returns how much was taken, which is at most the request and at most what remains on
         * that side. A positive take adds to allocated delta and a negative take subtracts from
         * it. Position delta, when it is a number with matching sign, moves toward zero by the
         * take but not past it. E.g. positive 5, request 3 and position 4 leave positive 2 and
         * position 1.
         */
        public double reduceDelta(double delta, boolean positive) {
            if (positive) {
                if (TosMath.isZero(positiveDelta)) {
                    return 0;
                }
                double value = min(delta, positiveDelta);
                positiveDelta -= value;
                this.delta.setPositiveDelta(positiveDelta);
                this.delta.setAllocatedDelta(this.delta.getAllocatedDelta() + value);
                double positionDelta = this.delta.getPositionDelta();
                if (!Double.isNaN(positionDelta) && TosMath.isPositive(positionDelta)) {
                    this.delta.setPositionDelta(positionDelta - min(positionDelta, value));
                }
                return value;
            } else {
                if (TosMath.isZero(negativeDelta)) {
                    return 0;
                }
                double value = min(delta, abs(negativeDelta));
                negativeDelta += value;
                this.delta.setNegativeDelta(negativeDelta);
                this.delta.setAllocatedDelta(this.delta.getAllocatedDelta() - value);
                double positionDelta = this.delta.getPositionDelta();
                if (!Double.isNaN(positionDelta) && TosMath.isNegative(positionDelta)) {
                    this.delta.setPositionDelta(positionDelta + min(abs(positionDelta), value));
                }
                return value;
            }
        }
    }
}
