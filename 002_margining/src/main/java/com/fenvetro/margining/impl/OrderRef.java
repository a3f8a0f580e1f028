/*
 * Per-order working record used while margining a set of orders. It wraps a MarginableOrder and
 * carries the group, cluster, topological and trigger links that callers set. It also holds the
 * buying-power effect results, which are recorded once per order. The comparators order records by
 * group, by cluster, or by cluster effect, then cluster, then topological index. importOrder
 * resets all state so a record can be reused, and clear drops the order. applyLegByLegOrderDTBP
 * both adds DTBP terms and advances the shared quantities, so calling it for several orders in
 * turn lets each one see the positions left by the previous ones.
 */
package com.fenvetro.margining.impl;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingPolynomialAccumulator;
import com.fenvetro.margining.MarginingUtil;
import com.fenvetro.margining.kit.MarginableQuantitiesFactory;
import com.fenvetro.margining.kit.MarginingAtomBase;

import java.util.Comparator;

/**
 * Internal data structure for orders.
 */
final class OrderRef {
    static final Comparator<OrderRef> COMPARE_BY_GROUP = new Comparator<OrderRef>() {
        public int compare(OrderRef o1, OrderRef o2) {
            // Group ids are longs, so they are compared explicitly rather than by subtracting
            // them.
            return o1.group_id == o2.group_id ? 0 : o1.group_id > o2.group_id ? 1 : -1;
        }
    };

    static final Comparator<OrderRef> COMPARE_BY_CLUSTER = new Comparator<OrderRef>() {
        public int compare(OrderRef o1, OrderRef o2) {
            // Subtraction is valid only while cluster ids are small enough that their difference
            // fits in an int.
            return o1.cluster_id - o2.cluster_id;
        }
    };

    static final Comparator<OrderRef> COMPARE_BY_EFFECT_CLUSTER_TOPO = new Comparator<OrderRef>() {
        public int compare(OrderRef o1, OrderRef o2) {
            // The cluster effect is the primary key, and ties are broken first by cluster id and
            // then by topological index.
            int i = MarginingUtil.compareBPEffects(o1.cluster_bp_effect, o2.cluster_bp_effect);
            if (i != 0)
                return i;
            i = o1.cluster_id - o2.cluster_id;
            if (i != 0)
                return i;
            return o1.topo_index - o2.topo_index;
        }
    };

    private int index;
    private MarginableOrder order;
    private MarginingAtomBase order_cost_atom;
    private OrderRef trigger_order;
    private long group_id;
    private int cluster_id;
    private int topo_index;

    private boolean effect_computed;
    private double cumulative_bp_effect;
    private int start_index;
    private int end_index;
    private boolean riskless;
    private boolean included;
    private double cluster_bp_effect;

    /**
     * Reinitializes every field so a reused record keeps nothing from a previous order. Both
     * effect fields start at NaN. The group id comes from the order, and setGroupId can replace it
     * later.
     */
    void importOrder(int index, MarginableOrder order) {
        this.index = index;
        this.order = order;
        order_cost_atom = null;
        trigger_order = null;
        group_id = order.getOrderGroupId();
        cluster_id = 0;
        topo_index = 0;
        effect_computed = false;
        cumulative_bp_effect = Double.NaN;
        start_index = 0;
        end_index = 0;
        riskless = false;
        included = false;
        cluster_bp_effect = Double.NaN;
    }

    long getOrderId() {
        return order.getOrderId();
    }

    long getRefOrderId() {
        return order.getRefOrderId();
    }

    long getTriggerOrderId() {
        return order.getTriggerOrderId();
    }

    public OrderRef getTriggerOrder() {
        return trigger_order;
    }

    public void setTriggerOrder(OrderRef trigger_order) {
        this.trigger_order = trigger_order;
    }

    public int getClusterId() {
        return cluster_id;
    }

    public void setClusterId(int cluster_id) {
        this.cluster_id = cluster_id;
    }

    public int getTopoIndex() {
        return topo_index;
    }

    public void setTopoIndex(int topo_index) {
        this.topo_index = topo_index;
    }

    long getGroupId() {
        return group_id;
    }

    void setGroupId(long group_id) {
        this.group_id = group_id;
    }

    boolean isEffectComputed() {
        return effect_computed;
    }

    void setComputedEffect(double bp_effect, int start_index, int end_index) {
        // The cumulative effect and the start and end indices can be recorded only once per
        // import. A second call throws until importOrder clears the flag.
        if (effect_computed)
            throw new IllegalStateException("Effect was already computed");
        effect_computed = true;
        cumulative_bp_effect = bp_effect;
        this.start_index = start_index;
        this.end_index = end_index;
    }

    void addQuantitiesTo(MarginableQuantitiesFactory quantities, MarginableMapping mapping) {
        quantities.addMapped(mapping, order, order, order.getWorkingFraction());
    }

    boolean isBPEffectDTBP() {
        return MarginingUtil.isBPEffectDTBPForOrder(order);
    }

    void applyLegByLegOrderDTBP(MarginingPolynomialAccumulator dtbp_acc, MarginableQuantitiesFactory quantities,
        MarginableMapping mapping, MarginingParameters parameters, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        double working = order.getWorkingFraction();
        int n = order.getComponentCount();
        for (int i = 0; i < n; i++) {
            MarginableInstrument ins = order.getMarginableInstrument(i);
            MarginableInstrumentType type = ins.getMarginableInstrumentType();
            // Future and forex legs add no DTBP term and leave the quantities unchanged.
            if (type == MarginableInstrumentType.FUTURE || type == MarginableInstrumentType.FOREX)
                continue;
            // trade_qty is the working part of the leg, and current_qty is the position already
            // accumulated on its component.
            double trade_qty = working * order.getCoercedComponentQuantity(i);
            int index = mapping.getComponentIndex(ins);
            double current_qty = quantities.getCoercedComponentQuantity(index);
            // The multiplier is the opening fraction for the current and trade quantities,
            // multiplied by the parameters' underlying DTBP multiplier.
            double multiplier = MarginingUtil.getOpeningFraction(current_qty, trade_qty)
                    * parameters.getUnderlyingDTBPEffectMultiplier();

            // Without a limit cost (NaN), each leg adds a margin coefficient on its component of
            // multiplier × |trade_qty| / contract size × instrument multiplier. For example, 150
            // units with contract size 1, instrument multiplier 1 and a multiplier of 0.5 add 75.
            // With a limit cost, the absolute limit cost times the working fraction and the
            // multiplier is added as a free coefficient, once for each qualifying leg.
            if (Double.isNaN(order.getLimitCost(coercedStrikeCalculator))) {
                dtbp_acc.addMarginCoef(index, multiplier
                        * Math.abs(trade_qty) / ins.getContractSize() * ins.getMultiplier());
            } else {
                dtbp_acc.addFreeCoef(multiplier * Math.abs(order.getLimitCost(coercedStrikeCalculator)) * working);
            }
            // The quantities are updated after the term is added, so later legs and later orders
            // measure against a position that includes this trade.
            quantities.addCoercedQuantity(index, trade_qty);
        }
    }

    MarginingAtomBase getOrderCostAtom(MarginableMapping mapping, CoercedStrikeCalculator coercedStrikeCalculator) {
        // The atom is created on the first call and cached. Later calls return the same atom
        // whatever mapping or calculator they pass.
        if (order_cost_atom == null)
            order_cost_atom = MarginingUtil.createOrderCostAtom(order, mapping, coercedStrikeCalculator, false);
        return order_cost_atom;
    }

    OrderRisklessAtom getOrderRisklessAtom(MarginableMapping mapping) {
        // Unlike the cost atom, a new riskless atom is built on each call.
        return new OrderRisklessAtom(order, mapping);
    }

    double getCumulativeBPEffect() {
        return cumulative_bp_effect;
    }

    double getDeltaBPEffect() {
        // Returns the effect of this order alone: its cumulative effect minus its trigger order's,
        // or the whole cumulative effect when there is no trigger. For example, 500 with a trigger
        // at 300 gives 200. The result is NaN while either effect is still unrecorded.
        return trigger_order == null ? cumulative_bp_effect :
                cumulative_bp_effect - trigger_order.cumulative_bp_effect;
    }

    int getStartIndex() {
        return start_index;
    }

    int getEndIndex() {
        return end_index;
    }

    boolean isRiskless() {
        return riskless;
    }

    void setRiskless() {
        riskless = true;
    }

    boolean isIncluded() {
        return included;
    }

    void setIncluded() {
        included = true;
    }

    public void setClusterBPEffect(double cluster_bp_effect) {
        this.cluster_bp_effect = cluster_bp_effect;
    }

    public double getUnderlyingQuantity() {
        // Uses the first leg whose option type factor is zero, dividing its quantity by its
        // contract size. For example, 300 with contract size 100 gives 3. Returns 0 when every leg
        // is an option.
        int n = order.getComponentCount();
        for (int i = 0; i < n; i++)
            if (order.getMarginableInstrument(i).getMarginableInstrumentType().getOptionTypeFactor() == 0)
                return order.getCoercedComponentQuantity(i) /
                        order.getMarginableInstrument(i).getContractSize();
        return 0;
    }

    void clear() {
        // After this call, any method that reads the order, toString included, throws
        // NullPointerException until importOrder runs again.
        order = null;
    }

    @Override
    public String toString() {
        return index + " #" + order.getOrderId() + " " + order;
    }
}
