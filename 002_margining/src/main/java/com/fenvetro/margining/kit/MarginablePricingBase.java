/*
 * Holds an underlying price and a price for each of count components in a reusable array that only
 * grows. Subclasses size it with initZero or copy it with assign.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginablePricing;

import java.io.Serializable;

public abstract class MarginablePricingBase implements MarginablePricing, Serializable {
    private static final long serialVersionUID = 4480467875960031671L;

    protected static final double[] EMPTY_DOUBLES = new double[0];

    protected double underlying_price;
    protected int count;
    protected double[] prices = EMPTY_DOUBLES;

    protected MarginablePricingBase() {
    }

    protected MarginablePricingBase(int component_count) {
        initZero(component_count);
    }

    protected MarginablePricingBase(MarginablePricing pricing) {
        assign(pricing);
    }

    public double getUnderlyingPrice() {
        return underlying_price;
    }

    public int getComponentCount() {
        return count;
    }

    public double getComponentPrice(int component_index) {
        return prices[component_index];
    }

    protected void initZero(int component_count) {
        // A newly allocated array is already zero, so the loop only runs when an existing array is
        // reused.
        if (component_count > prices.length)
            prices = new double[component_count];
        else
            for (int i = 0; i < component_count; i++)
                prices[i] = 0;
        // The underlying price is not reset here and keeps its previous value.
        count = component_count;
    }

    protected void assign(MarginablePricing pricing) {
        underlying_price = pricing.getUnderlyingPrice();
        count = pricing.getComponentCount();
        // Slots past count in a reused array are not cleared, but getComponentCount bounds the
        // valid range.
        if (count > prices.length)
            prices = new double[count];
        for (int i = 0; i < count; i++)
            prices[i] = pricing.getComponentPrice(i);
    }
}
