/*
 * Lists the ICE record fields whose widths differ between the SP5 and SP6 layouts.
 */
package com.fenvetro.margining.kit.span;

public enum ICERecordField {
    LEG_SPREAD_DELTA,
    STRATEGY_SPREAD_DELTA,
    CONTRACT_TICK_DENOMINATOR,
    CONTRACT_SCANNING_RANGE,
    SETTLEMENT_PRICE
}
