package com.fenvetro.margining.impl.span;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.DaysToExpirationUtil;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginingContext;
import com.fenvetro.margining.ScenarioBasedVolatilityCalculator;
import com.fenvetro.margining.kit.MarginableInstrumentFactory;
import com.fenvetro.margining.kit.MarginableMappingFactory;
import com.fenvetro.margining.kit.MarginableOrderFactory;
import com.fenvetro.margining.kit.MarginablePositionFactory;
import com.fenvetro.margining.kit.MarginablePricingFactory;
import com.fenvetro.margining.kit.span.SpanParameters;
import com.fenvetro.margining.kit.span.SpanParametersBuilder;
import com.fenvetro.margining.kit.span.SpanParametersDBEncoder;
import com.fenvetro.margining.kit.span.SpreadChargeParameters;
import com.fenvetro.tos.data.mrp.FuturesMarginProfileParameter;
import com.fenvetro.tos.data.mrp.FuturesMarginProfileParameters;
import com.fenvetro.tos.data.mrp.MPPValues;
import com.fenvetro.tos.data.mrp.MarginLimits;
import com.fenvetro.tos.data.mrp.VolatilityParameters;
import com.fenvetro.tos.enums.VolatilityCalculationStrategy;
import com.fenvetro.tos.math.OptionsModel;
import com.fenvetro.tos.qdext.volatility.OptionSeriesVolatility;
import com.fenvetro.tos.qdext.volatility.VolatilityContainer;
import com.fenvetro.tos.util.TimeProvider;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static com.fenvetro.margining.MarginableInstrumentType.CALL;
import static com.fenvetro.margining.MarginableInstrumentType.FUTURE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SPAN margin of futures and futures-option positions. Every future has contract size 1
 * and multiplier 50, so a scan range of 6000 is a move of 120 points.
 */
class SpanMarginingTest {
    private static final CoercedStrikeCalculator CSC = CoercedStrikeCalculator.DEFAULT;
    private static final double U = 6125;
    /** Option expiration day 2025-03-21; the clock stands 12 hours before its 8:30 CST expiration. */
    private static final int EXPIRATION_DAY = 20168;
    private static final TimeProvider TIME =
        () -> DaysToExpirationUtil.calculateExpirationForMath(EXPIRATION_DAY, false, false) - 12 * 3600_000L;
    private static final Instrument ESH25 = new Instrument(FUTURE, "/ESH25", 0);
    private static final Instrument ESM25 = new Instrument(FUTURE, "/ESM25", 0);

    @Test
    void longFutureMarginBpEffectAndLiquidationThreshold() {
        TOSMLSpanMarginingResult r = result(new Position("/ESH25", U).with(ESH25, 1, U));
        group(params(1.0).build(), r);
        double[] values = new double[16];
        for (int i = 0; i < 16; i++)
            values[i] = r.getScenarioValue(i);
        assertArrayEquals(new double[] {0, 0, 2000, 2000, -2000, -2000, 4000, 4000, -4000, -4000, 6000, 6000,
            -6000, -6000, 5940, -5940}, values);
        assertEquals(13, r.getWorstLossIndex());
        assertEquals(6000, r.getMargin(null, null, CSC));
        assertEquals(-6000, r.getBPEffect(null, null, CSC));
        assertEquals(6005, r.getFuturePrice(13));
        assertEquals(1, r.getNetDelta());

        group(params(1.1).build(), r);
        assertEquals(6600, r.getMargin(null, null, CSC));
        assertEquals(600, r.getLiquidationThreshold(null, null, CSC), 1e-9);
    }

    @Test
    void intradayFactorScalesTheUnderlyingRiskWithinTheMarginLimits() {
        Map<FuturesMarginProfileParameter, MPPValues> map = new EnumMap<>(FuturesMarginProfileParameter.class);
        map.put(FuturesMarginProfileParameter.FUTURES_INTRADAY_MARGIN, new MPPValues(0.5));
        map.put(FuturesMarginProfileParameter.FUTURES_INTRADAY_START_TIME, new MPPValues(0));
        // The window covers the whole CST day, a 25-hour one too.
        map.put(FuturesMarginProfileParameter.FUTURES_INTRADAY_END_TIME, new MPPValues(25 * 3600_000));
        MarginLimits limits = new MarginLimits().setLimits(FuturesMarginProfileParameter.FUTURES_INTRADAY_MARGIN, 0.75, 1);
        TOSMLSpanMarginingResult r = result(new Position("/ESH25", U).with(ESH25, 1, U), Collections.emptyList(),
            new FuturesMarginProfileParameters(map), limits, false, false);
        group(params(1.0).build(), r);

        // The profile's 0.5 is held at the 0.75 limit; the regular margin keeps the full risk.
        assertEquals(4500, r.getMargin(null, null, CSC));
        assertEquals(6000, r.getRegularMargin());
    }

    @Test
    void spreadChargesAreSplitOverTheResultsOfOneCombinedCommodity() {
        // Series spread: one H25/M25 spread at 100 gives -100, -50 a result; the risks cancel, so scenario 0.
        TOSMLSpanMarginingResult h = result(new Position("/ESH25", U).with(ESH25, 1, U));
        TOSMLSpanMarginingResult m = result(new Position("/ESM25", 6150).with(ESM25, -1, 6150));
        group(params(1.0).setSeriesSpreadCharge("1:100.0:H25:1:1:M25:-1:1").build(), h, m);
        assertEquals(0, h.getWorstLossIndex());
        assertEquals(-50, h.getSpreadCharge());
        assertEquals(50, h.getMargin(null, null, CSC));
        assertEquals(50, m.getMargin(null, null, CSC));

        // Tier spread at 80 between the March and the June tier, plus a delivery charge on March: the
        // unspread long delta 1 at rate2 5. -85 gives -42.5 a result; each margin rounds to 43, the group
        // total rounds once to 85, and the difference of 1 goes to the first result.
        SpanParameters tiers = params(1.0).setTiers("1,20250301,20250401;2,20250601,20250701")
            .setTiersSpreadCharge("1:80.0:1:1:1:2:-1:1").build();
        tiers.getCombinedCommodityByProduct("/ES").setDeliveryChargeParameters(new SpreadChargeParameters(
            SpreadChargeParameters.SpreadChargeMethod.TABLE, 1.0,
            SpanParametersDBEncoder.decodeSpanTiers("1,20250301,20250401"),
            SpanParametersDBEncoder.decodeSpanSpreads("1:10.0:5.0:1:1:1", true), Collections.emptyList()));
        h = result(new Position("/ESH25", U).with(ESH25, 1, U), Collections.emptyList(), null, null, true, false);
        m = result(new Position("/ESM25", 6150).with(ESM25, -1, 6150));
        group(tiers, h, m);
        assertEquals(-42.5, h.getSpreadCharge());
        assertEquals(42, h.getMargin(null, null, CSC));
        assertEquals(43, m.getMargin(null, null, CSC));
    }

    @Test
    void shortFuturesOptionMarginIsTheLargerOfScenarioRiskAndShortOptionMinimum() {
        // Black-76 at volatility 0.3, 0.5 day: sd = 0.3 * sqrt(0.5 / 365) = 0.011104, the at-the-money
        // price is U * sd / sqrt(2 pi) = 27.13. The scenarios reprice at 1/48 day, where the extreme up
        // move (+360) is worth its intrinsic 360: risk = -(360 - 27.13) * 50 * 0.33 = -5492.3.
        Instrument atm = new Instrument(CALL, "./ESH25C6125", 6125);
        TOSMLSpanMarginingResult r = result(new Position("/ESH25", U).with(atm, -1, 27));
        SpanParameters params = params(1.0).setShortOptionMinimum(500).build();
        group(params, r);
        assertEquals(14, r.getWorstLossIndex());
        assertEquals(5492, r.getMargin(null, null, CSC));
        assertEquals(500, r.getMinimum());
        assertEquals(-1350, r.getEquity(null, null, CSC));
        assertEquals(-0.502, r.getNetDelta(), 1e-3);
        // The calculator is asked with the underlying price and the pricing days plus one.
        assertEquals(U, VOLATILITY.underlyingPrice);
        assertEquals(1.5, VOLATILITY.daysToExpiration, 1e-9);
        // The dump shows the pricing days, the 1/48 day the scenarios use, and the model price.
        assertTrue(r.createDataDump(U).startsWith(
            "/ESH25[Price = 6125.000],./ESH25C6125[Exp = 0.5;ArrayExp = 0.020833333333333332;TVol = 0.3;TPrice = 27.13"));

        // Far out of the money nothing is at risk, so the short-option minimum of 500 is the margin.
        r = result(new Position("/ESH25", U).with(new Instrument(CALL, "./ESH25C7000", 7000), -1, 0));
        group(params, r);
        assertEquals(-1, r.getWorstLossIndex());
        assertEquals(500, r.getMargin(null, null, CSC));
    }

    @Test
    void riskyOrderAddsItsRiskAndRisklessOrderIsDropped() {
        MarginableOrderFactory buy = new MarginableOrderFactory();
        buy.add(ESH25, 1);
        MarginableOrderFactory sell = new MarginableOrderFactory();
        sell.add(ESH25, -1);
        TOSMLSpanMarginingResult r = result(new Position("/ESH25", U).with(ESH25, 1, U), List.of(buy, sell),
            null, null, false, false);
        group(params(1.0).build(), r);

        // At scenario 13 the buy doubles the loss; the sell would gain, so it is riskless and not netted.
        assertEquals(13, r.getWorstLossIndex());
        assertEquals(12000, r.getMargin(null, null, CSC));
        assertEquals(-6000, r.calculateOrderBPEffect(buy, 13, pricing(r), CSC));
        assertEquals(6000, r.calculateOrderBPEffect(sell, 13, pricing(r), CSC));

        // Rebuilding the underlying risks again keeps the risky buy's risk in the total.
        r.rebuildUnderlyingRisks(CSC, 13);
        assertEquals(12000, r.getRegularMargin());
    }

    @Test
    void riskyOptionOrderKeepsItsFractionalDeltaAndThePositionMinimumCountsOnce() {
        // Short a far call (minimum 500); the risky order buys the at-the-money call, delta 0.502.
        Instrument atm = new Instrument(CALL, "./ESH25C6125", 6125);
        MarginableOrderFactory buy = new MarginableOrderFactory();
        buy.add(atm, 1);
        TOSMLSpanMarginingResult r = result(new Position("/ESH25", U).with(new Instrument(CALL, "./ESH25C7000", 7000), -1, 0)
            .with(atm, 0, 27), List.of(buy), null, null, false, false);
        group(params(1.0).setShortOptionMinimum(500).build(), r);
        assertEquals(0.502, r.getSpanNetDeltaConsideringOrders(List.of(buy)).getPositiveDelta(), 1e-3);
        assertEquals(500, r.getMinimum());
    }

    @Test
    void londonRoundsThePriceDeltaAndTheExtremeScenario() {
        // Scan 1010: a third is 336.67 points of value, 6.7333 a contract unit. London rounds the move to
        // 337 (6.74), the unit change to 6.7 (335) and the extreme 3 * 1010 * 0.33 = 999.9 down to 999.
        SpanParameters params = new SpanParametersBuilder("ES", "/ES").setPriceRanges("1010=*")
            .setInitialMaintenanceRatio(1.0).setNotTableChargeMethod().build();
        TOSMLSpanMarginingResult plain = result(new Position("/ESH25", U).with(ESH25, 1, U));
        TOSMLSpanMarginingResult london = result(new Position("/ESH25", U).with(ESH25, 1, U), Collections.emptyList(),
            null, null, false, true);
        group(params, plain);
        group(params, london);
        assertEquals(1010 / 3.0, plain.getRawScenarioValue(2), 1e-9);
        assertEquals(999.9, plain.getRawScenarioValue(14), 1e-9);
        assertEquals(335, london.getRawScenarioValue(2), 1e-9);
        assertEquals(-335, london.getRawScenarioValue(4), 1e-9);
        assertEquals(999, london.getRawScenarioValue(14));
        assertEquals(-999, london.getRawScenarioValue(15));
    }

    @Test
    void missingCommodityGivesNaNAndAnUnderlyingWithoutExpirationThrows() {
        SpanParameters params = params(1.0).build();
        TOSMLSpanMarginingResult r = result(new Position("/ESH25", U).with(ESH25, 1, U));
        r.recalculateRiskArrays(pricing(r), null, params.getRiskArrayParameters("/ES"), CSC);
        assertEquals(Double.NaN, r.getMargin(null, null, CSC));
        assertEquals(Integer.MIN_VALUE, r.getWorstLossIndex());

        TOSMLSpanMarginingResult es = result(new Position("ES", U).with(ESH25, 1, U));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> es.recalculateRiskArrays(
            pricing(es), params.getCombinedCommodityByProduct("/ES"), params.getRiskArrayParameters("/ES"), CSC));
        assertEquals("can't parse expiration of the given position underlying: ES", e.getMessage());
    }

    /* ----- caller-side inputs ----- */

    private static SpanParametersBuilder params(double ratio) {
        return new SpanParametersBuilder("ES", "/ES").setPriceRanges("6000=*").setInitialMaintenanceRatio(ratio);
    }

    /** Gives every result the "/ES" parameters and margins them together, as one combined commodity. */
    private static void group(SpanParameters params, TOSMLSpanMarginingResult... results) {
        TOSMLSpanCrossPMCalculator calculator = new TOSMLSpanCrossPMCalculator();
        for (TOSMLSpanMarginingResult r : results) {
            r.recalculateRiskArrays(pricing(r), params.getCombinedCommodityByProduct("/ES"),
                params.getRiskArrayParameters("/ES"), CSC);
            calculator.updatePositionMargining(r, pricing(r));
        }
        calculator.recalculateCrossPositionMargin(CSC);
    }

    /** A kit instrument with the symbol, underlying and underlying multiplier that SPAN reads. */
    private static final class Instrument extends MarginableInstrumentFactory {
        Instrument(MarginableInstrumentType type, String symbol, double strike) {
            super(type, strike, strike == 0 ? 0 : EXPIRATION_DAY, 1, 50);
            this.symbol = symbol;
            this.strike = strike;
            this.underlying_symbol = "/ESH25";
            this.underlying_multiplier = 50;
        }
    }

    /** A position on a futures underlying, with its pricing kept index-parallel. */
    private static final class Position extends MarginablePositionFactory {
        final MarginablePricingFactory pricing = new MarginablePricingFactory(0);

        Position(String underlying, double underlyingPrice) {
            symbol = underlying;
            pricing.setUnderlyingPrice(underlyingPrice);
        }

        Position with(Instrument instrument, double quantity, double price) {
            add(instrument, quantity);
            pricing.resize(getComponentCount());
            pricing.setComponentPrice(getComponentCount() - 1, price);
            return this;
        }
    }

    private static final FixedVolatility VOLATILITY = new FixedVolatility();

    /** Returns volatility 0.3 and keeps the last underlying price and days it was asked with. */
    private static final class FixedVolatility implements ScenarioBasedVolatilityCalculator {
        double underlyingPrice;
        double daysToExpiration;

        @Override
        public double calculateImpliedVolatility(MarginingContext context, CoercedStrikeCalculator coercedStrikeCalc,
            VolatilityCalculationStrategy volaCalcStrategy, OptionsModel optionsModel,
            OptionSeriesVolatility vol, MarginableInstrument instrument,
            double interestRate, double impliedYield, double underlyingPrice, double daysToExpiration) {
            this.underlyingPrice = underlyingPrice;
            this.daysToExpiration = daysToExpiration;
            return 0.3;
        }
    }

    /** The Black-76 context with optional margin limits. */
    private static MarginingContext context(MarginLimits limits) {
        return new MarginingContext() {
            @Override
            public VolatilityParameters getVolatilityParameters() {
                return new VolatilityParameters(OptionsModel.BLACK_76, VolatilityCalculationStrategy.SERIES);
            }

            @Override
            public VolatilityContainer getVolatilityContainer(String underlyingSymbol) {
                return null;
            }

            @Override
            public MarginLimits getMarginLimits() {
                return limits;
            }
        };
    }

    private static TOSMLSpanMarginingResult result(Position position) {
        return result(position, Collections.emptyList(), null, null, false, false);
    }

    /** The caller's subclass of the TOSML or London SPAN result; a profile switches intraday margin on. */
    private static TOSMLSpanMarginingResult result(Position position, List<? extends MarginableOrder> orders,
        FuturesMarginProfileParameters fmpp, MarginLimits limits, boolean deliveryCharge, boolean london) {
        MarginingContext ctx = context(limits);
        MarginableMappingFactory mapping = new MarginableMappingFactory(position);
        FuturesMarginProfileParameters profile = fmpp == null ? FuturesMarginProfileParameters.EMPTY : fmpp;
        return london
            ? new LondonSpanMarginingResult(mapping, position, position, orders, profile, 1, fmpp != null, VOLATILITY,
                deliveryCharge, TIME) {
                @Override
                public MarginingContext getMarginingContext() {
                    return ctx;
                }
            }
            : new TOSMLSpanMarginingResult(mapping, position, position, orders, profile, 1, fmpp != null, VOLATILITY,
                deliveryCharge, TIME) {
                @Override
                public MarginingContext getMarginingContext() {
                    return ctx;
                }
            };
    }

    private static MarginablePricingFactory pricing(TOSMLSpanMarginingResult r) {
        return ((Position) r.getPosition()).pricing;
    }
}
