/*
 * Holds a map from margin profile parameters to their MPPValues and answers lookups on it.
 * Subclasses supply a shared empty instance, a fresh map and a wrapper, and merge uses all three
 * to build a new combined set. Deserialization swaps a null or empty map for the shared empty
 * instance.
 */
package com.fenvetro.tos.data.mrp;

import com.fenvetro.margining.kit.MarginingParametersFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * Margin profile parameters.
 */
public abstract class AbstractMarginProfileParameters<T extends IMarginProfileParameter> implements Serializable {

    protected final Map<T, MPPValues> parameters;

    protected AbstractMarginProfileParameters(Map<T, MPPValues> parameters) {
        this.parameters = parameters;
    }

    protected abstract AbstractMarginProfileParameters<T> getEmptyParameters();

    protected abstract Map<T, MPPValues> createEmptyMap();

    protected abstract AbstractMarginProfileParameters<T> wrap(Map<T, MPPValues> parameters);



    public AbstractMarginProfileParameters<T> merge(AbstractMarginProfileParameters<T> another) {
        // The check is by identity, so only the shared empty instance short-circuits; any other
        // empty set still goes through the copy below.
        if (another == getEmptyParameters())
            return this;
        if (this == getEmptyParameters())
            return another;

        Map<T, MPPValues> result = createEmptyMap();
        result.putAll(parameters);
        // Entries from another are put last, so on a duplicate key its values replace this set's.
        result.putAll(another.parameters);
        return wrap(result);
    }

    public MPPValues getValues(T parameter) {
        return parameters.get(parameter);
    }

    public double getValue(T parameter) {
        // Looks the parameter up at a price of 0.
        return getValue(parameter, 0);
    }

    public double getValue(T parameter, double price) {
        MPPValues rates = parameters.get(parameter);
        if (rates != null) {
            return rates.getValue(price);
        }
        // A missing parameter gives NaN rather than 0.
        return Double.NaN;
    }

    public Map<T, MPPValues> getValues() {
        return Collections.unmodifiableMap(parameters);
    }

    public int size() {
        return parameters.size();
    }

    // ----------------------- ser/deser -----------------------

    // sanity
    protected Object readResolve() {
        // Returning the shared empty instance keeps merge's identity checks working for
        // deserialized empty sets.
        if (parameters == null || parameters.isEmpty())
            return getEmptyParameters();
        else
            return this;
    }

    public void setToscommonMarginingParameters(MarginingParametersFactory parametersFactory) {
    }

    public void setToscommonMarginingParameters(MarginingParametersFactory parametersFactory, double price) {
    }
}
