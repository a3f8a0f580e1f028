package com.fenvetro.margining;

/**
 * Accumulates coerced component quantities and loan amounts.
 */
public interface MarginableQuantitiesAccumulator {

    /**
     * Adds to, not replaces, the quantity at index. The sign follows the bought/sold convention.
     */
    public void addCoercedQuantity(int index, double coercedQuantity);

    public void addLoan(double loan);
}
