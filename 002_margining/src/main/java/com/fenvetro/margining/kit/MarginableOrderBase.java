/*
 * An order as a set of components with quantities plus identifiers, links to other orders, a limit
 * cost, a working fraction and flags. Values are filled by assign from another order or by
 * subclasses.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableOrder;

public abstract class MarginableOrderBase extends MarginablePOBase implements MarginableOrder {
    private static final long serialVersionUID = -4086311635750230073L;

    protected long orderId;
    protected long refOrderId;
    protected long orderGroupId;
    protected long triggerOrderId;
    /**
     * NaN stands for no limit cost; toString leaves out the "@" part in that case.
     */
    protected double limitCost = Double.NaN;
    /**
     * Defaults to a full working fraction of 1.0.
     */
    protected double workingFraction = 1.0;
    protected boolean isOCO;
    protected boolean isPair;
    protected boolean isOverflatten;
    protected boolean isDayOrder;
    protected boolean isFuture;
    protected boolean isFutureSpread;

    protected MarginableOrderBase() {
    }

    protected MarginableOrderBase(MarginableOrder order) {
        assign(order);
    }

    public long getOrderId() {
        return orderId;
    }

    public long getRefOrderId() {
        return refOrderId;
    }

    public long getOrderGroupId() {
        return orderGroupId;
    }

    public boolean isOCO() {
        return isOCO;
    }

    public boolean isPair() {
        return isPair;
    }

    public boolean isOverflatten() {
        return isOverflatten;
    }

    public long getTriggerOrderId() {
        return triggerOrderId;
    }

    public double getLimitCost(CoercedStrikeCalculator coercedStrikeCalculator) {
        // Returns the stored value; the calculator argument is not used here.
        return limitCost;
    }

    public double getWorkingFraction() {
        return workingFraction;
    }

    public boolean isDayOrder() {
        return isDayOrder;
    }

    public boolean isFutureOrder() {
        return isFuture;
    }

    public boolean isFuturesSpreadOrder() {
        return isFutureSpread;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ORD");
        // Zero identifiers are treated as absent and left out; for refOrderId 7, limitCost 1.5 and
        // fraction 1.0 the text starts "ORD REF#7 @1.5 1.0 ".
        if (refOrderId != 0)
            sb.append(" REF#").append(refOrderId);
        if (orderGroupId != 0)
            sb.append(" GRP#").append(orderGroupId);
        if (triggerOrderId != 0)
            sb.append(" TRG#").append(triggerOrderId);
        if (!Double.isNaN(limitCost))
            sb.append(" @").append(limitCost);
        sb.append(" ").append(workingFraction);
        sb.append(" ").append(super.toString());
        return sb.toString();
    }

    protected void assign(MarginableOrder order) {
        // The order is passed as both the composite and its quantities, so its component count
        // must match its own quantity count or an IllegalArgumentException is thrown before any
        // order fields change.
        assign(order, order);
        orderId = order.getOrderId();
        refOrderId = order.getRefOrderId();
        orderGroupId = order.getOrderGroupId();
        isOCO = order.isOCO();
        isPair = order.isPair();
        isOverflatten = order.isOverflatten();
        triggerOrderId = order.getTriggerOrderId();
        // The limit cost is taken with the default coerced strike calculator and stored as a fixed
        // value.
        limitCost = order.getLimitCost(CoercedStrikeCalculator.DEFAULT);
        workingFraction = order.getWorkingFraction();
        isDayOrder = order.isDayOrder();
        isFuture = order.isFutureOrder();
        isFutureSpread = order.isFuturesSpreadOrder();
    }
}
