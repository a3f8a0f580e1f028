/*
 * Keeps one minimum and maximum pair per margin profile parameter in a hash map. setLimits returns
 * this so calls can be chained, and MarginParameterMathModel.adjustValue reads the pair to clamp a
 * value.
 */
package com.fenvetro.tos.data.mrp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The bounds that margin profile values are held in, by parameter.
 */
public class MarginLimits implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<IMarginProfileParameter, double[]> limits = new HashMap<>();

    public MarginLimits setLimits(IMarginProfileParameter parameter, double min, double max) {
        // A later call for the same parameter replaces the earlier pair.
        limits.put(parameter, new double[] {min, max});
        return this;
    }

    /**
     * Null for a parameter never set, which adjustValue takes as no bound.
     */
    double[] getLimits(IMarginProfileParameter parameter) {
        return limits.get(parameter);
    }
}
