/*
 * Mutable pricing builder over the inherited underlying price, price array and component count.
 * Callers set the underlying price, size the component range with resize, then fill slots with
 * setComponentPrice; slots that are never set stay NaN.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginablePricing;

/**
 * A factory class to efficiently create instances of {@link MarginablePricing}.
 */
public class MarginablePricingFactory extends MarginablePricingBase {

    private static final long serialVersionUID = 7534003598356101029L;

    public MarginablePricingFactory() {}

    public MarginablePricingFactory(int component_count) {
        super(component_count);
    }

    public MarginablePricingFactory(MarginablePricing pricing) {
        super(pricing);
    }

    @Override
    protected void initZero(int component_count) {
        super.initZero(component_count);
    }

    @Override
    public void assign(MarginablePricing pricing) {
        super.assign(pricing);
    }

    public void setUnderlyingPrice(double underlying_price) {
        this.underlying_price = underlying_price;
    }

    /**
     * Rejects indices at or beyond count even when the array is longer, so slots past the current
     * size cannot be written.
     */
    public void setComponentPrice(int component_index, double price) {
        if (component_index >= count) {
            throw new IndexOutOfBoundsException();
        }
        prices[component_index] = price;
    }

    /**
     * Grows capacity to the largest of 6, 1.5 times the old length and new_count (length 4 asking
     * 5 gives 6, length 10 asking 11 gives 15) and copies only the first count prices. Slots from
     * the old count up to new_count are set to NaN, and shrinking only lowers count.
     */
    public void resize(int new_count) {
        if (new_count > prices.length) {
            double[] new_prices = new double[Math.max(Math.max(6, prices.length * 3 / 2), new_count)];
            System.arraycopy(prices, 0, new_prices, 0, count);
            prices = new_prices;
        }
        for (int i = count; i < new_count; i++) {
            prices[i] = Double.NaN;
        }
        this.count = new_count;
    }
}
