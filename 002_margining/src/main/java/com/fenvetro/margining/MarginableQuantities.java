package com.fenvetro.margining;

/**
 * Margining position is represented by two tables that run in parallel and belong together.
 *
 * Each row provides information about one trade/order/line item.
 *
 * One table provides quantity for each respective lined-up instrument.
 * Positive quantity implies bought, whereas negative quantity implies sold.
 *
 * The other table provides each item's margining dimensions such as strike, expiration,
 * style, or underlier, to align what things belong together.
 */
public interface MarginableQuantities {

    /**
     * Valid indexes run from 0 to this count minus one, aligned with the composite instruments. A
     * quantity of exactly 0 is skipped by getPositionCost and isFutureOption.
     */
    public int getComponentCount();

    /**
     * Returns coerced (whole number) quantity of component in position/order.
     */
    public double getCoercedComponentQuantity(int index);


}
