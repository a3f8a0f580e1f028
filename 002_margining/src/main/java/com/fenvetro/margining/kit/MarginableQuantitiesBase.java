/*
 * Holds a vector of per-component quantities plus a loan amount, and only the first count array
 * entries are meaningful. assign fills those entries from another quantities source scaled by a
 * multiplier and resets the loan, and isEmpty and the accessors read only that range.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginableQuantities;
import com.fenvetro.margining.MarginingUtil;

import java.io.Serializable;

public class MarginableQuantitiesBase implements MarginableQuantities, Serializable {

    private static final long serialVersionUID = -5944272121792003710L;

    protected static final double[] EMPTY_DOUBLES = new double[0];

    protected int count;
    /**
     * Starts as the shared empty array, so a fresh instance allocates nothing until assign needs
     * more room.
     */
    protected double[] quantities = EMPTY_DOUBLES;
    protected double loan = 0;

    protected MarginableQuantitiesBase() {}

    protected MarginableQuantitiesBase(MarginableQuantities quantities, double multiplier) {
        assign(quantities, multiplier);
    }

    /**
     * The method determines whether all component quantities are zero.
     */
    public boolean isEmpty() {
        // Checks only the first count entries with an EPS tolerance, so tiny rounding leftovers
        // still count as empty and a count of zero is always empty.
        for (int i = 0; i < count; i++) {
            if (Math.abs(quantities[i]) > MarginingUtil.EPS)
                return false;
        }
        return true;
    }

    @Override
    public int getComponentCount() {
        return count;
    }

    @Override
    public double getCoercedComponentQuantity(int component_index) {
        return quantities[component_index];
    }

    /**
     * Reuses the existing array when it is long enough, and entries beyond the new count keep
     * stale values that are never reported. Each copied quantity is scaled, so (1, -2) with
     * multiplier 3 becomes (3, -6), and the loan is reset to 0 rather than copied.
     */
    protected void assign(MarginableQuantities quantities, double multiplier) {
        this.count = quantities.getComponentCount();
        if (count > this.quantities.length)
            this.quantities = new double[count];
        for (int i = 0; i < count; i++)
            this.quantities[i] = quantities.getCoercedComponentQuantity(i) * multiplier;
        this.loan = 0;
    }

    /**
     * Returns the accumulated loan amount.
     */
    public double getLoan() {
        return loan;
    }
}
