package com.fenvetro.tos.data.mrp;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The values of a margin profile parameter by price: the value of the highest price step not above
 * the price, or the first value below the first step.
 */
public class MPPValues implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double[] fromPrices;
    private final double[] values;

    public MPPValues(double value) {
        this(new double[] {0}, new double[] {value});
    }

    /**
     * @param fromPrices ascending price steps, one for each value
     */
    public MPPValues(double[] fromPrices, double[] values) {
        if (fromPrices.length != values.length || values.length == 0)
            throw new IllegalArgumentException("one value is needed for each price step");
        this.fromPrices = fromPrices.clone();
        this.values = values.clone();
    }

    public double getValue(double price) {
        int i = Arrays.binarySearch(fromPrices, price);
        return values[Math.max(i >= 0 ? i : -i - 2, 0)];
    }
}
