package com.fenvetro.tos.data.mrp;

public class MarginParameterMathModel {

    /**
     * Holds a profile value in the limits set for its parameter. NaN, a profile without the value,
     * gives the neutral factor 1.
     */
    public static double adjustValue(double value, IMarginProfileParameter parameter, MarginLimits limits) {
        if (Double.isNaN(value))
            value = 1;
        double[] bounds = limits == null ? null : limits.getLimits(parameter);
        return bounds == null ? value : Math.min(Math.max(value, bounds[0]), bounds[1]);
    }
}
