package com.fenvetro.tos.data.mrp;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Futures margin profile parameters. The intraday window is given as times of day: millis after
 * midnight, which the margining adds to the start of the CST day (a calendar whose epoch millis are
 * that offset).
 */
public enum FuturesMarginProfileParameter implements IMarginProfileParameter {
    /** The factor applied to the underlying risk inside the intraday window. */
    FUTURES_INTRADAY_MARGIN(-1, 0),
    FUTURES_INTRADAY_START_TIME(8, 30),
    FUTURES_INTRADAY_END_TIME(15, 0);

    private final int hour;
    private final int minute;

    FuturesMarginProfileParameter(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * @return the default time of day, or null for a parameter that is not a time
     */
    public Calendar getDefaultValue() {
        if (hour < 0)
            return null;
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis((hour * 60L + minute) * 60 * 1000);
        return calendar;
    }
}
