package com.fenvetro.margining;

/**
 * Pricing that corresponds to one margining scenario.
 */

public interface MarginablePricing {

    /**
     * Indexes for getComponentPrice line up with position components: getPositionCost reads
     * quantity and price with the same index.
     */
    public int getComponentCount();

    /**
     * @return Price of the underlying instrument as
     *  value of one coerced share.
     */
    public double getUnderlyingPrice();

    /**
     * @return Price of the component instrument in portfolio
     *  as value of one coerced instrument.
     */
    public double getComponentPrice(int index);


}
