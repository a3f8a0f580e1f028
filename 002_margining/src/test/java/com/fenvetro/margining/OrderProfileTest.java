/*
 * Builds order profiles with OrderProfile.createProfile from a pricing map that holds stock at 50
 * and a 50-strike put at 3. The tests check the cost, the worst and best outcome over underlying
 * prices, and the break-even points. They also check which orders make up the combination reported
 * (getResultSet), and how the result changes for OCO groups, replaced orders, copied pairs,
 * non-working orders, mixed expirations, commissions and fees.
 */
package com.fenvetro.margining;

import com.fenvetro.margining.kit.GeneralPricingMap;
import com.fenvetro.margining.kit.MarginableInstrumentFactory;
import com.fenvetro.margining.kit.MarginableOrderFactory;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OrderProfileTest {

    private static final CoercedStrikeCalculator CALC = CoercedStrikeCalculator.DEFAULT;

    private final MarginableInstrumentFactory stock = new MarginableInstrumentFactory(MarginableInstrumentType.STOCK, 0, 0, 1, 1);
    private final MarginableInstrumentFactory put = new MarginableInstrumentFactory(MarginableInstrumentType.PUT, 50, 20000, 100, 100);
    private final GeneralPricingMap pricing = new GeneralPricingMap();

    /**
     * Each test starts from these two prices; one test adds two calls of its own.
     */
    OrderProfileTest() {
        pricing.addWithPrice(stock, 50);
        pricing.addWithPrice(put, 3);
    }

    private static MarginableOrderFactory order(MarginableInstrument instrument, double coercedQuantity) {
        MarginableOrderFactory order = new MarginableOrderFactory();
        order.add(instrument, coercedQuantity);
        return order;
    }

    @Test
    void profileOfLongPutAndOfStock() {
        // Long one put at 3. The cost is 3*100, the best outcome 4700 = (50-3)*100 with the
        // underlying at 0, the worst the 300 paid, and the only break-even 50-3 = 47.
        OrderProfile p = OrderProfile.createProfile(pricing, List.of(order(put, 100)), Collections.emptyMap(), CALC);
        assertEquals(300, p.getCost(), 1e-9);
        assertEquals(4700, p.getMaximum(), 1e-9);
        assertEquals(-300, p.getMinimum(), 1e-9);
        assertEquals(1, p.getPointCount());
        assertEquals(47, p.getPoint(0), 1e-9);
        assertTrue(p.hasOptions());

        MarginableOrderFactory buy = order(stock, 100);
        // Buying 100 shares at 50 costs 5000, can lose all of it at 0, has no upper bound, and
        // breaks even at 50.
        p = OrderProfile.createProfile(pricing, stock, List.of(buy), Collections.emptyMap(), CALC);
        assertEquals(5000, p.getCost(), 1e-9);
        assertEquals(-5000, p.getMinimum(), 1e-9);
        assertEquals(Double.POSITIVE_INFINITY, p.getMaximum());
        assertEquals(1, p.getPointCount());
        assertEquals(50, p.getPoint(0), 1e-9);
        assertFalse(p.hasOptions());
        // The result set holds the orders of the combination reported, here the one buy.
        assertEquals(Set.of(buy), p.getResultSet());
    }

    @Test
    void combinationRules() {
        // Two OCO orders in one group: only one of them at a time, so the worst loss is that of the
        // larger alone (-10000), never the -15000 of both; with two combinations no points are kept.
        MarginableOrderFactory big = order(stock, 200);
        MarginableOrderFactory small = order(stock, 100);
        for (MarginableOrderFactory o : List.of(big, small)) {
            o.setOCO(true);
            o.setOrderGroupId(7);
        }
        OrderProfile p = OrderProfile.createProfile(pricing, stock, List.of(big, small), Collections.emptyMap(), CALC);
        assertEquals(-10000, p.getMinimum(), 1e-9);
        // The cost is that of the larger order alone, 200*50.
        assertEquals(10000, p.getCost(), 1e-9);
        assertEquals(Set.of(big), p.getResultSet());
        assertEquals(0, p.getPointCount());

        // Orders that do not work (fraction 0) or have no components contribute nothing.
        big.setWorkingFraction(0);
        small.setWorkingFraction(0);
        // Both group orders at fraction 0 plus one order without components leave nothing, so the
        // shared EMPTY instance comes back.
        assertSame(OrderProfile.EMPTY, OrderProfile.createProfile(pricing, List.of(big, small, new MarginableOrderFactory()), Collections.emptyMap(), CALC));
        // EMPTY reports NaN bounds and no points.
        assertTrue(Double.isNaN(OrderProfile.EMPTY.getMaximum()));
        assertEquals(0, OrderProfile.EMPTY.getPointCount());

        // An order that replaces a later one in the list never joins it: -10000 alone, not -15000.
        MarginableOrderFactory replacing = order(stock, 200);
        MarginableOrderFactory replaced = order(stock, 100);
        // replacing refers to id 1, the order after it in the list.
        replacing.setOrderId(2);
        replacing.setRefOrderId(1);
        replaced.setOrderId(1);
        p = OrderProfile.createProfile(pricing, stock, List.of(replacing, replaced), Collections.emptyMap(), CALC);
        assertEquals(-10000, p.getMinimum(), 1e-9);
        assertEquals(Set.of(replacing), p.getResultSet());

        // Copies of a pair keep the flag, so both work together in one combination that keeps its point.
        MarginableOrderFactory first = order(stock, 100);
        first.setPair(true);
        first.setOrderGroupId(9);
        MarginableOrderFactory second = new MarginableOrderFactory();
        // assign copies first's settings, including the pair flag and group 9, into a new object.
        second.assign(first);
        MarginableOrderFactory firstCopy = new MarginableOrderFactory();
        firstCopy.assign(first);
        // The copies are distinct objects, so both appear in the result set.
        p = OrderProfile.createProfile(pricing, stock, List.of(firstCopy, second), Collections.emptyMap(), CALC);
        assertEquals(Set.of(firstCopy, second), p.getResultSet());
        assertEquals(1, p.getPointCount());
    }

    @Test
    void optionLegsOfTwoExpirationsHaveNoProfileEvenWithStockBetweenThem() {
        MarginableInstrumentFactory near = new MarginableInstrumentFactory(MarginableInstrumentType.CALL, 50, 20000, 100, 100);
        // Same strike, but expiration argument 20030 instead of 20000.
        MarginableInstrumentFactory far = new MarginableInstrumentFactory(MarginableInstrumentType.CALL, 50, 20030, 100, 100);
        pricing.addWithPrice(near, 2);
        pricing.addWithPrice(far, 4);
        MarginableOrderFactory calendar = order(near, -100);
        calendar.add(stock, 100);
        calendar.add(far, 100);
        // Short near call, long stock and long far call in one order: with two expirations both
        // bounds are NaN.
        OrderProfile p = OrderProfile.createProfile(pricing, List.of(calendar), Collections.emptyMap(), CALC);
        assertTrue(Double.isNaN(p.getMaximum()));
        assertTrue(Double.isNaN(p.getMinimum()));
    }

    @Test
    void commissionsAndFeesDoNotShiftTheProfile() {
        MarginableOrderFactory o = order(put, 100);
        // Commission 1.5 and fee 0.5 for the order are reported, while cost, bounds and point
        // match the long-put figures above.
        OrderProfile p = OrderProfile.createProfile(pricing, null, List.of(o), Map.of(o, 1.5), Map.of(o, 0.5), 1, Collections.emptyMap(), CALC);
        assertEquals(1.5, p.getCommission(), 1e-9);
        assertEquals(0.5, p.getFee(), 1e-9);
        assertEquals(300, p.getCost(), 1e-9);
        assertEquals(4700, p.getMaximum(), 1e-9);
        assertEquals(-300, p.getMinimum(), 1e-9);
        assertEquals(1, p.getPointCount());
        assertEquals(47, p.getPoint(0), 1e-9);
    }
}
