package com.fenvetro.tos.data.mrp;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * Futures margin profile parameters. Time parameters hold millis after midnight.
 */
public class FuturesMarginProfileParameters extends AbstractMarginProfileParameters<FuturesMarginProfileParameter> {
    private static final long serialVersionUID = 1L;

    public static final FuturesMarginProfileParameters EMPTY = new FuturesMarginProfileParameters(new EnumMap<>(FuturesMarginProfileParameter.class));

    public FuturesMarginProfileParameters(Map<FuturesMarginProfileParameter, MPPValues> parameters) {
        super(parameters);
    }

    @Override
    protected AbstractMarginProfileParameters<FuturesMarginProfileParameter> getEmptyParameters() {
        return EMPTY;
    }

    @Override
    protected Map<FuturesMarginProfileParameter, MPPValues> createEmptyMap() {
        return new EnumMap<>(FuturesMarginProfileParameter.class);
    }

    @Override
    protected AbstractMarginProfileParameters<FuturesMarginProfileParameter> wrap(Map<FuturesMarginProfileParameter, MPPValues> parameters) {
        return new FuturesMarginProfileParameters(parameters);
    }

    /**
     * @return the time of day as millis after midnight, or null when the profile has no value
     */
    public Date getTimeValue(FuturesMarginProfileParameter parameter) {
        double value = getValue(parameter);
        return Double.isNaN(value) ? null : new Date((long) value);
    }
}
