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
public interface MarginablePosition extends MarginableComposite, MarginableQuantities {
}
