/*
 * Runs positions, orders and mixed collections through a single Margining instance. Each test
 * builds its inputs with the kit factories and calls a regroup method with the shared parameters
 * factory. It then checks margin, equity, BP effect, liquidation threshold, polynomial and
 * dissection figures. The instance keeps the last result, which can be read once and only as the
 * kind computed, so the tests repeat the regroup call before each read. JUnit makes a new test
 * instance for each method, so parameter setters in one test never reach another.
 */
package com.fenvetro.margining;

import com.fenvetro.margining.kit.MarginableInstrumentFactory;
import com.fenvetro.margining.kit.MarginableMappingFactory;
import com.fenvetro.margining.kit.MarginableOrderFactory;
import com.fenvetro.margining.kit.MarginablePositionFactory;
import com.fenvetro.margining.kit.MarginablePricingFactory;
import com.fenvetro.margining.kit.MarginingDissectionValue;
import com.fenvetro.margining.kit.MarginingParametersFactory;
import com.fenvetro.margining.kit.MarginingParametersValue;
import com.fenvetro.margining.kit.MarginingPolynomialValue;
import com.fenvetro.margining.kit.OrderGroupComparator;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.fenvetro.margining.MarginableInstrumentType.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests of the Margining API through Margining.getInstance and the kit factories, each figure
 * worked by hand in the comments.
 */
class MarginingTest {
    /**
     * The same calculator goes to the Margining instance and to every repricing call on
     * polynomials and dissections.
     */
    private static final CoercedStrikeCalculator CALC = CoercedStrikeCalculator.DEFAULT;
    private final Margining margining = Margining.getInstance(CALC);
    private final MarginingParametersFactory params = new MarginingParametersFactory();

    /**
     * Stock with 1 in both trailing arguments, so a coerced quantity of 100 is 100 shares.
     */
    private static MarginableInstrumentFactory stock() {
        return new MarginableInstrumentFactory(STOCK, 0, 0, 1, 1);
    }

    /**
     * All options share expiration argument 20000 and 100 in both trailing arguments. A coerced
     * quantity of 100 is one contract, as in the 4*100 cost of one call.
     */
    private static MarginableInstrumentFactory option(MarginableInstrumentType type, double strike) {
        return new MarginableInstrumentFactory(type, strike, 20000, 100, 100);
    }

    /** Pairs of instrument and coerced quantity. */
    private static MarginablePositionFactory position(Object... legs) {
        // Arguments alternate instrument and quantity, so position(call, -100, stock(), 100) adds
        // two legs in that order. Any Number is widened to double.
        var position = new MarginablePositionFactory();
        for (int i = 0; i < legs.length; i += 2)
            position.add((MarginableInstrument) legs[i], ((Number) legs[i + 1]).doubleValue());
        return position;
    }

    private static MarginableOrderFactory order(MarginableInstrument instrument, double qty) {
        var order = new MarginableOrderFactory();
        order.add(instrument, qty);
        return order;
    }

    /**
     * Component prices follow the underlying price in leg order: pricing(100, 2.5, 100) puts the
     * call at 2.5 and the stock leg at 100, with the underlying at 100.
     */
    private static MarginablePricingFactory pricing(double underlying, double... prices) {
        var pricing = new MarginablePricingFactory(prices.length);
        pricing.setUnderlyingPrice(underlying);
        for (int i = 0; i < prices.length; i++)
            pricing.setComponentPrice(i, prices[i]);
        return pricing;
    }

    /**
     * Gathers the components of every composite given, so a collection's mapping covers both the
     * position and its orders.
     */
    private static MarginableMappingFactory out(MarginableComposite... composites) {
        var out = new MarginableMappingFactory();
        for (var composite : composites)
            out.addAll(composite);
        return out;
    }

    /**
     * Regroups afresh on each call, so it can be used in repeated assertions.
     */
    private double margin(MarginablePricing pricing, MarginablePosition position) {
        return margining.regroupPosition(params, pricing, position).getMargin();
    }

    @Test
    void positionMarginEquityBPAndLiquidation() {
        // Long 100 shares at 50, initial 0.5, maintenance 0.25: margin 0.5*100*50, equity 100*50,
        // liquidation (0.5-0.25)*100*50.
        params.setStockMaintenancePercentage(0.25);
        // The position and its pricing are reused, but each read below needs its own regroup call.
        var shares = position(stock(), 100);
        var p50 = pricing(50, 50);
        assertEquals(2500, margin(p50, shares), 1e-9);
        // Equity is 100*50 = 5000, and the BP effect equals equity less margin, 5000 - 2500.
        assertEquals(5000, margining.regroupPosition(params, p50, shares).getEquity(), 1e-9);
        assertEquals(2500, margining.regroupPosition(params, p50, shares).getBPEffect(), 1e-9);
        assertEquals(1250, margining.regroupPosition(params, p50, shares).getLiquidationThreshold(), 1e-9);
        // Each piece prints as quantity*kind[leg index].
        assertEquals("[100.0*LONG STOCK[0]]", margining.regroupPosition(params, p50, shares).getDissection().toString());
        var polynomial = (MarginingPolynomialValue) margining.regroupPosition(params, p50, shares)
                .getResult(MarginingResultType.POLYNOMIAL);
        // Coefficients are per unit of underlying price: 50*50 = 2500, 100*50 = 5000 and 25*50 =
        // 1250, the figures read above.
        assertEquals(50, polynomial.getUnderlyingCoef(), 1e-9);
        assertEquals(100, polynomial.getEquityCoef(), 1e-9);
        assertEquals(25, polynomial.getLiqThresholdCoef(), 1e-9);
        // getResult with DISSECTION gives the same text as getDissection.
        assertEquals("[100.0*LONG STOCK[0]]", margining.regroupPosition(params, p50, shares)
                .getResult(MarginingResultType.DISSECTION).toString());

        // Short call K 110 at U 100, price 2.5: (0.2*100 - (110-100) + 2.5)*100 = 1250.
        var call110 = option(CALL, 110);
        assertEquals(1250, margin(pricing(100, 2.5), position(call110, -100)), 1e-9);
        // Covered by 100 shares and out of the money: the stock margin 0.5*100*100 alone.
        assertEquals(5000, margin(pricing(100, 2.5, 100), position(call110, -100, stock(), 100)), 1e-9);
        // Short 105 / long 110 call spread: the strike distance 5*100.
        assertEquals(500, margin(pricing(100, 2, 1), position(option(CALL, 105), -100, option(CALL, 110), 100)), 1e-9);
        // Long butterfly 100/105x2/110: no margin.
        assertEquals(0, margin(pricing(100, 3, 2, 1),
                position(option(CALL, 100), 100, option(CALL, 105), -200, option(CALL, 110), 100)), 1e-9);
        // Two long futures, 3938 each; liquidation (3938-3150)*2.
        var future = new MarginableInstrumentFactory(FUTURE, 0, 0, 1, 1);
        assertEquals(7876, margin(pricing(100, 100), position(future, 2)), 1e-9);
        // 1576 is (3938 - 3150) * 2, as worked in the comment above.
        assertEquals(1576, margining.regroupPosition(params, pricing(100, 100), position(future, 2))
                .getLiquidationThreshold(), 1e-9);
    }

    @Test
    void liquidationThresholdFollowsTheLoanAvailable() {
        // Long 100 shares at 50 with a loan of 1000 where 2500 would be lent: the threshold covers the
        // 1000/(0.5*50) = 40 financed shares, (0.5-0.25)*40*50 = 500.
        params.setStockMaintenancePercentage(0.25);
        params.setMaxLongLoan(1000);
        // The threshold is on the 40 financed shares, not on all 100.
        assertEquals(500, margining.regroupPosition(params, pricing(50, 50), position(stock(), 100)).getLiquidationThreshold(), 1e-9);
        // Covered by a short 40 call, with no loan at all: no share is financed, so no threshold.
        params.setMaxLongLoan(0);
        // The call is priced at 11 and the stock leg at 50.
        assertEquals(0, margining.regroupPosition(params, pricing(50, 11, 50), position(option(CALL, 40), -100, stock(), 100))
                .getLiquidationThreshold(), 1e-9);
    }

    @Test
    void orderBPEffect() {
        // Buy 100 shares at market, price 50: cost 5000 plus margin 2500 against equity 5000.
        var stock = stock();
        var buy = order(stock, 100);
        // -2500 is equity 5000 less cost 5000 and margin 2500.
        assertEquals(-2500, margining.regroupOrder(params, pricing(50, 50), buy).getBPEffect(), 1e-9);
        var dissection = margining.regroupOrder(params, pricing(50, 50), buy).getDissection().toString();
        // Only the ends of the text are fixed: a cost piece with factor 1 first and the stock
        // piece last.
        assertTrue(dissection.startsWith("[1.0*COST OF ") && dissection.endsWith(", 100.0*LONG STOCK[0]]"), dissection);
        // A limit order with a debit of 5000 costs the same.
        buy.setLimitCost(5000);
        // A limit debit of 5000 equals the market cost 100*50, so the effect must not change.
        assertEquals(-2500, margining.regroupOrder(params, pricing(50, 50), buy).getBPEffect(), 1e-9);
    }

    @Test
    void positionWithWorkingOrdersTakesTheWorstCombination() {
        // Long 100 shares plus a working buy for 100 more: worst case holds 200 shares,
        // margin 5000 cost + 0.5*200*50, equity 200*50.
        var stock = stock();
        var shares = position(stock, 100);
        var buy = order(stock, 100);
        // The mapping covers the position and the order; the order list holds the one working buy.
        var collection = margining.regroupCollection(params, out(shares, buy), pricing(50, 50), shares, List.of(buy));
        // Underlying exposure ranges from 100 shares with the buy unfilled to 200 with it filled.
        assertEquals(100, collection.getShortestUnderlying(), 1e-9);
        assertEquals(200, collection.getLongestUnderlying(), 1e-9);
        // 10000 is the 5000 cost plus 0.5*200*50.
        assertEquals(10000, collection.getMargin(), 1e-9);
        // Equity 200*50 = 10000 equals that margin, so the BP effect is 0.
        assertEquals(0, margining.regroupCollection(params, out(shares, buy), pricing(50, 50), shares, List.of(buy))
                .getBPEffect(), 1e-9);
        // A sell leaves the worst case at the position alone (0.5*100*50); the sell is riskless.
        var sell = order(stock, -100);
        margining.regroupCollection(params, out(shares, sell), pricing(50, 50), shares, List.of(sell));
        // The dissection is read from the instance after the call, not from a returned object.
        var dissection = margining.getDissection();
        // Repricing the dissection at the same prices and mapping gives 0.5*100*50.
        assertEquals(2500, dissection.getMargin(pricing(50, 50), out(shares, sell), CALC), 1e-9);
        assertTrue(dissection.toString().contains("RISKLESS "), dissection.toString());
    }

    @Test
    void dayTradingBuyingPower() {
        var stock = stock();
        var shares = position(stock, 100);
        var none = position();
        var buy = order(stock, 100);
        // Buying 100 shares at 50 opens them all: 1 * 100 * 50.
        margining.regroupCollectionDTBP(params, out(shares, buy), pricing(50, 50), shares, List.of(buy));
        // Margin coefficient 0 is 100 even with 100 shares already held; times the underlying 50
        // it is 5000.
        assertEquals(100, margining.getDTPolynomial().getMarginCoef(0), 1e-9);
        // With no position the same buy takes 5000 of day-trading buying power.
        assertEquals(-5000, margining.regroupCollectionDTBP(params, out(none, buy), pricing(50, 50), none, List.of(buy))
                .getDTBPEffect(), 1e-9);
        // Selling the 100 held closes them: no day-trading effect.
        var sell = order(stock, -100);
        assertEquals(0, margining.regroupCollectionDTBP(params, out(shares, sell), pricing(50, 50), shares, List.of(sell))
                .getDTBPEffect(), 1e-9);
        // Buying 1 call at 4: cost 4*100.
        var call = option(CALL, 50);
        var buyCall = order(call, 100);
        assertEquals(-400, margining.regroupCollectionDTBP(params, out(none, buyCall), pricing(50, 4), none, List.of(buyCall))
                .getDTBPEffect(), 1e-9);
        // Selling 1 call at 4: naked margin (0.2*50 + 4)*100 = 1400 less the 400 credit.
        var sellCall = order(call, -100);
        assertEquals(-1000, margining.regroupCollectionDTBP(params, out(none, sellCall), pricing(50, 4), none, List.of(sellCall))
                .getDTBPEffect(), 1e-9);
    }

    @Test
    void resultsRepriceAtNewPrices() {
        // The long-stock polynomial {underlying 50, equity 100, liquidation 25} at U 40.
        params.setStockMaintenancePercentage(0.25);
        var shares = position(stock(), 100);
        // The polynomial and the dissection each come from their own regroup call, since a read
        // result is used up.
        MarginingPolynomialValue polynomial = margining.regroupPosition(params, pricing(50, 50), shares).getPolynomial();
        MarginingDissectionValue dissection = margining.regroupPosition(params, pricing(50, 50), shares).getDissection();
        var p40 = pricing(40, 40);
        // At U 40: margin 50*40, equity 100*40, BP effect 4000 - 2000 and liquidation 25*40.
        assertEquals(2000, polynomial.getMargin(p40, shares, CALC), 1e-9);
        assertEquals(4000, polynomial.getEquity(p40, shares, CALC), 1e-9);
        assertEquals(2000, polynomial.getBPEffect(p40, shares, CALC), 1e-9);
        assertEquals(1000, polynomial.getLiquidationThreshold(p40, shares, CALC), 1e-9);
        assertEquals(2000, dissection.getMargin(p40, shares, CALC), 1e-9);
        assertEquals(1000, dissection.getLiquidationThreshold(p40, shares, CALC), 1e-9);
        var bp = new MarginingBPNumber();
        // The last argument scales the effect: 2 * 2000 = 4000. A null mapping is accepted here.
        polynomial.accumulateBPEffect(bp, p40, null, CALC, 2);
        assertEquals(4000, bp.getBPEffect(), 1e-9);
    }

    @Test
    void ordersSortAndGroupByGroupThenRoot() {
        var a = new MarginableOrderFactory();
        a.setOrderId(1);
        var b = new MarginableOrderFactory();
        b.setOrderId(2);
        b.setRefOrderId(1);
        var c = new MarginableOrderFactory();
        c.setOrderId(3);
        c.setOrderGroupId(5);
        // Orders given in reverse come back as a, b, then the grouped c.
        assertEquals(List.of(a, b, c), OrderGroupComparator.getSortedList(List.of(c, b, a)));
        // b refers to a's id, so they form one group; c carries group 5, so a new group starts at
        // c.
        assertFalse(OrderGroupComparator.isNextGroup(a, b));
        assertTrue(OrderGroupComparator.isNextGroup(b, c));
        // An undefined order id never groups two ungrouped orders.
        assertTrue(OrderGroupComparator.isNextGroup(new MarginableOrderFactory(), new MarginableOrderFactory()));
    }

    @Test
    void cashOnlyShortStockHasIllegalShares() {
        params.setCashOnly(true);
        // Under cash-only parameters, 10 shares sold short show up as 10 illegal shares.
        var polynomial = margining.regroupPosition(params, pricing(50, 50), position(stock(), -10)).getPolynomial();
        assertEquals(10, polynomial.getIllegalSharesCoef(), 1e-9);
        var bp = new MarginingBPNumber();
        polynomial.accumulateBPEffect(bp, pricing(50, 50), null, CALC, 1);
        assertTrue(bp.hasIllegalShares());
        // The text holds the illegal count with the position's sign, -10, plus a legal effect of
        // 0; the signum follows the illegal part.
        assertEquals("ILLEGAL*-10.0 + 0.0", bp.toString());
        assertEquals(-1, bp.getSignum());
        // Any illegal share is worse than any legal BP effect.
        assertTrue(bp.compareTo(new MarginingBPNumber(-2500)) < 0);
    }

    @Test
    void consumedOrMismatchedResultsThrow() {
        var shares = position(stock(), 100);
        margining.regroupPosition(params, pricing(50, 50), shares).getMargin();
        // Reading the margin used up the result, and the message names what is held, then what was
        // asked for.
        assertEquals("NO_RESULT vs OBP", assertThrows(IllegalStateException.class, margining::getBPEffect).getMessage());
        assertThrows(IllegalStateException.class, margining::getShortestUnderlying);
        // The order reuses the position's own stock instrument.
        var buy = order(shares.getMarginableInstrument(0), 100);
        margining.regroupCollectionDTBP(params, out(shares, buy), pricing(50, 50), shares, List.of(buy));
        // After a day-trading regroup, a plain margin read is refused.
        assertEquals("DTBP vs OBP", assertThrows(IllegalStateException.class, margining::getMargin).getMessage());
    }

    @Test
    void refusedInputs() {
        // Two stock legs make two root components; the pricing still gives a price for each.
        var twoRoots = position(stock(), 100, stock(), 100);
        assertEquals("duplicate root component", assertThrows(IllegalArgumentException.class,
                () -> margining.regroupPosition(params, pricing(50, 50, 50), twoRoots)).getMessage());
        // The order is for XYZ while the mapping and position carry no underlying symbol.
        var stock = stock();
        var shares = position(stock, 100);
        // The double-brace subclass sets the order's symbol field in an instance initializer.
        var other = new MarginableOrderFactory() {{ symbol = "XYZ"; }};
        other.add(stock, 100);
        // The mapping comes only from the position, whose underlying symbol is unset, while the
        // order's is XYZ.
        var e = assertThrows(IllegalArgumentException.class,
                () -> margining.regroupCollection(params, out(shares), pricing(50, 50), shares, List.of(other)));
        assertTrue(e.getMessage().startsWith("Mapping and order are for different underlyings"), e.getMessage());
    }

    @Test
    void parameterSnapshotFollowsTheSimplexFlag() {
        // value() yields a snapshot, and changing a setting yields a new, unequal one.
        MarginingParametersValue before = params.value();
        params.setSimplexMethodAllowed(true);
        MarginingParametersValue after = params.value();
        assertNotSame(before, after);
        assertTrue(after.isSimplexMethodAllowed());
        assertNotEquals(before, after);
    }

    @Test
    void wideShortCallSpreadReducesToTheShortOption() {
        // Short 105 / long 200 at U 100, short price 2: naked (0.2*100 - 5 + 2)*100 = 1700 is below
        // the strike distance 95*100, so the short option stands alone and the long leg is freed.
        var spread = position(option(CALL, 105), -100, option(CALL, 200), 100);
        assertEquals(1700, margin(pricing(100, 2, 0.1), spread), 1e-9);
        // The short call is priced at 2 and the far long call at 0.1.
        assertEquals("[100.0*SHORT OPTION[0], 100.0*LONG OPTION[1]]", margining.regroupPosition(params, pricing(100, 2, 0.1), spread)
                .getDissection().toString());
    }
}
