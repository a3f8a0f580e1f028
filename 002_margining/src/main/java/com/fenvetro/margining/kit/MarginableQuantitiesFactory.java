/*
 * Mutable quantities accumulator. initZero or initMapped sets the size and zeroes the vector, then
 * addMapped, addCoercedQuantity and addLoan add into it, and resize or clear change its length.
 * Through a mapping from instruments to component indices, quantities from one composite can be
 * summed into a larger vector.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableQuantities;
import com.fenvetro.margining.MarginableQuantitiesAccumulator;

import java.util.Arrays;

/**
 * A factory class to efficiently create instances of {@link MarginableQuantities}.
 */
public class MarginableQuantitiesFactory extends MarginableQuantitiesBase implements MarginableQuantitiesAccumulator {

    private static final long serialVersionUID = -5973077482474136248L;

    /**
     * A newly allocated array is already zero-filled by Java, so only the reused array needs the
     * explicit zeroing loop; the loan is reset in both cases.
     */
    public void initZero(int count) {
        this.count = count;
        if (count > quantities.length)
            this.quantities = new double[count];
        else {
            for (int i = 0; i < count; i++) {
                this.quantities[i] = 0;
            }
        }
        loan = 0;
    }

    public void initMapped(MarginableMapping mapping, MarginableComposite composite, MarginableQuantities quantities, double multiplier) {
        initZero(mapping.getComponentCount());
        addMapped(mapping, composite, quantities, multiplier);
    }

    /**
     * Adds onto the current contents without clearing them. Each instrument of the composite is
     * looked up in the mapping, and its quantity times multiplier is added at that index, so
     * multiplier -1 subtracts a position. The vector must already be sized to cover every index
     * the mapping returns.
     */
    public void addMapped(MarginableMapping mapping, MarginableComposite composite, MarginableQuantities quantities, double multiplier) {
        int n = composite.getComponentCount();
        for (int i = 0; i < n; i++) {
            int j = mapping.getComponentIndex(composite.getMarginableInstrument(i));
            this.quantities[j] += quantities.getCoercedComponentQuantity(i) * multiplier;
        }
    }

    /**
     * Growth follows the same rule as pricing (the largest of 6, 1.5 times the length and
     * new_count) and relies on Java's zero-filled new array. Growing within capacity zeroes the
     * stale slots, and shrinking only lowers count.
     */
    public void resize(int new_count) {
        if (new_count > quantities.length) {
            double[] new_quantities = new double[Math.max(Math.max(6, quantities.length * 3 / 2), new_count)];
            System.arraycopy(quantities, 0, new_quantities, 0, count);
            quantities = new_quantities;
        } else if (new_count > count) {
            for (int i = count; i < new_count; i++)
                quantities[i] = 0;
        }
        count = new_count;
    }

    public void assign(MarginableQuantities quantities) {
        assign(quantities, 1);
    }

    @Override
    public void assign(MarginableQuantities quantities, double multiplier) {
        super.assign(quantities, multiplier);
    }

    @Override
    public void addCoercedQuantity(int component_index, double qty) {
        // Only the upper bound is checked, and it is checked against count rather than array
        // length, so writes past the logical size fail even when capacity exists.
        if (component_index >= count)
            throw new IndexOutOfBoundsException("Passed component index=" + component_index + " is out of internal quantities array length, count=" +
                count + ", quantities array: " + Arrays.toString(quantities));
        quantities[component_index] += qty;
    }

    @Override
    public void addLoan(double loan) {
        this.loan += loan;
    }

    /**
     * Resets size and loan without touching the array; initZero or resize zero the entries before
     * they are used again.
     */
    public void clear() {
        count = 0;
        loan = 0;
    }
}
