/*
 * Tests merge on futures margin profile parameters. A value from the argument replaces the
 * receiver's, and a parameter absent from both reads as NaN or as a null time. The receiver keeps
 * its own values. Merging with EMPTY on either side returns the other object itself.
 */
package com.fenvetro.tos.data.mrp;

import org.junit.jupiter.api.Test;

import java.util.EnumMap;
import java.util.Map;

import static com.fenvetro.tos.data.mrp.FuturesMarginProfileParameter.FUTURES_INTRADAY_END_TIME;
import static com.fenvetro.tos.data.mrp.FuturesMarginProfileParameter.FUTURES_INTRADAY_MARGIN;
import static com.fenvetro.tos.data.mrp.FuturesMarginProfileParameter.FUTURES_INTRADAY_START_TIME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class FuturesMarginProfileParametersTest {

    /**
     * Builds parameters with a one-step MPPValues for each parameter. A null second parameter
     * leaves it out, and v2 is then ignored.
     */
    private static FuturesMarginProfileParameters of(FuturesMarginProfileParameter p1, double v1, FuturesMarginProfileParameter p2, double v2) {
        Map<FuturesMarginProfileParameter, MPPValues> map = new EnumMap<>(FuturesMarginProfileParameter.class);
        map.put(p1, new MPPValues(v1));
        if (p2 != null)
            map.put(p2, new MPPValues(v2));
        return new FuturesMarginProfileParameters(map);
    }

    @Test
    void mergeLetsTheOtherSideWinAndAnAbsentParameterIsNaN() {
        FuturesMarginProfileParameters a = of(FUTURES_INTRADAY_MARGIN, 1, null, 0);
        // 9 * 3600_000 is 9:00 as millis after midnight; the int product, 32400000, fits without
        // overflow.
        FuturesMarginProfileParameters b = of(FUTURES_INTRADAY_MARGIN, 0.5, FUTURES_INTRADAY_START_TIME, 9 * 3600_000);

        FuturesMarginProfileParameters merged = (FuturesMarginProfileParameters) a.merge(b);

        assertEquals(0.5, merged.getValue(FUTURES_INTRADAY_MARGIN));
        assertEquals(9 * 3600_000L, merged.getTimeValue(FUTURES_INTRADAY_START_TIME).getTime());
        // JUnit compares doubles by their bits here, so NaN equals NaN.
        assertEquals(Double.NaN, merged.getValue(FUTURES_INTRADAY_END_TIME));
        assertNull(merged.getTimeValue(FUTURES_INTRADAY_END_TIME));
        // a still reads 1 after merging, so merge builds a new object rather than changing its
        // receiver.
        assertEquals(1.0, a.getValue(FUTURES_INTRADAY_MARGIN));
        // Merging with EMPTY returns the very same instance, not a copy.
        assertSame(a, a.merge(FuturesMarginProfileParameters.EMPTY));
        assertSame(b, FuturesMarginProfileParameters.EMPTY.merge(b));
    }
}
