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
public interface MarginableOrder extends MarginableComposite, MarginableQuantities {
    /**
     * Quantities come from MarginableQuantities: positive means bought, negative means sold,
     * indexed like the composite instruments.
     */
    public long getOrderId();

    public long getRefOrderId();

    public long getOrderGroupId();

    public boolean isOCO();

    public boolean isPair();

    public long getTriggerOrderId();


    /**
     * Returns limit order cost (negative if there is debit and positive if there is credit).
     */
    public double getLimitCost(CoercedStrikeCalculator coercedStrikeCalculator);

    /**
     * Returns working fraction of order
     */
    public double getWorkingFraction();

    /**
     * createOrderCostAtom classifies orders by component instrument types, not by these flags.
     */
    public boolean isFutureOrder();

    public boolean isFuturesSpreadOrder();

    public boolean isDayOrder();

    public boolean isOverflatten(); // Generates overflatten on exercise.
}
