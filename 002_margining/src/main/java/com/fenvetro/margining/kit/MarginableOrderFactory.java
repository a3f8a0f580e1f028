/*
 * An order whose identifiers, flags, limit cost, working fraction and components can all be set
 * publicly, for building orders in code.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableOrder;

public class MarginableOrderFactory extends MarginableOrderBase {
    private static final long serialVersionUID = 2581872644934660730L;

    public MarginableOrderFactory() {
    }

    public MarginableOrderFactory(MarginableOrder order) {
        super(order);
    }

    /**
     * The int argument is widened into the long field; the same holds for the other identifier
     * setters.
     */
    public void setOrderId(int order_id) {
        this.orderId = order_id;
    }

    public void setRefOrderId(int ref_order_id) {
        this.refOrderId = ref_order_id;
    }

    public void setOrderGroupId(int order_group_id) {
        this.orderGroupId = order_group_id;
    }

    public void setOCO(boolean isOCO) {
        this.isOCO = isOCO;
    }

    public void setPair(boolean isPair) {
        this.isPair = isPair;
    }

    public void setOverflatten(boolean isOverflatten) {
        this.isOverflatten = isOverflatten;
    }

    public void setTriggerOrderId(int trigger_order_id) {
        this.triggerOrderId = trigger_order_id;
    }

    public void setLimitCost(double limit_cost) {
        this.limitCost = limit_cost;
    }

    public void setWorkingFraction(double working_fraction) {
        this.workingFraction = working_fraction;
    }

    // widening access
    public void assign(MarginableOrder order) {
        super.assign(order);
    }

    // widening access
    public void add(MarginableInstrument component, double coerced_quantity) {
        // Appends the component and sets its coerced quantity at the new last index.
        super.add(component, coerced_quantity);
    }
}
