/*
 * Describes a SPAN price for one futures option series and decides whether that price applies to a
 * given instrument. isPriceForInstrument checks the underlying symbol, strike and option type,
 * then calls sameExpiration. sameExpiration first compares the instrument's listed month, parsed
 * from its option root, with contractMonth in GMT. It then applies at most one narrower test: the
 * option-root product when an exchange product symbol is set, the week of the month when a week is
 * set, or otherwise a check that the instrument has no additional info. The fields must be set
 * through the setters before matching, because every test reads them directly.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.tos.math.TosMath;
import com.fenvetro.tos.qdext.DoubleFormat;
import com.fenvetro.tos.util.FuturesExpiration;
import com.fenvetro.tos.util.SymbolUtil;
import com.fenvetro.util.Timing;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FuturesOptionSpanPrice extends FuturesSpanPrice {
    private static final long serialVersionUID = 5171993737239515088L;

    // matches futures symbols like "/ESZ12", capturing the month letter
    private static final Pattern FUTURES_LISTED_MONTH_PATTERN = Pattern.compile("/\\w+([FGHJKMNQUVXZ])\\d+");
    
    private double strike;
    /**
     * Epoch milliseconds; only its GMT year and month are compared in sameExpiration and printed
     * by toString.
     */
    private long contractMonth; // month and year
    /**
     * Week label such as "W2"; it is only checked when no exchange product symbol is set.
     */
    private String week;
    private MarginableInstrumentType marginableInstrumentType;
    /**
     * Expected to hold a prefix, a colon and the product code; isSameOptionRoot compares only the
     * text after the first colon, and a value without a colon never matches.
     */
    protected String exchangeProductSymbol;
    /**
     * Read only when an exchange product symbol is set; if false, the month check alone decides
     * the match.
     */
    private boolean requiresMatchingByOptionRoot;

    public String getExchangeProductSymbol() {
        return exchangeProductSymbol;
    }

    public void setExchangeProductSymbol(String exchangeProductSymbol) {
        this.exchangeProductSymbol = exchangeProductSymbol;
    }

    public MarginableInstrumentType getMarginableInstrumentType() {
        return marginableInstrumentType;
    }

    public void setOptionType(MarginableInstrumentType marginableInstrumentType) {
        this.marginableInstrumentType = marginableInstrumentType;
    }

    public double getStrike() {
        return strike;
    }

    public void setStrike(double strike) {
        this.strike = strike;
    }

    public long getContractMonth() {
        return contractMonth;
    }

    public void setContractMonth(long contractMonth) {
        this.contractMonth = contractMonth;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public void setRequiresMatchingByOptionRoot(boolean requiresMatchingByOptionRoot) {
        this.requiresMatchingByOptionRoot = requiresMatchingByOptionRoot;
    }

    @Override
    public boolean isPriceForInstrument(MarginableInstrument instrument) {
        // Unlike the base class, this compares the futures symbol with the instrument's underlying
        // symbol rather than its own symbol, and the option type must be the same enum constant.
        return futures.equalsIgnoreCase(instrument.getUnderlyingSymbol()) &&
                TosMath.equals(instrument.getStrike(), strike) &&
                instrument.getMarginableInstrumentType() == marginableInstrumentType &&
                sameExpiration(instrument);
    }

    private boolean isSameOptionRoot(MarginableInstrument instrument) {
        int separatorIndex = exchangeProductSymbol.indexOf(':');
        if (separatorIndex < 0)
            return false;
        String spanPriceProduct = exchangeProductSymbol.substring(separatorIndex + 1);
        
        // Example: for product symbol "X:ABC" and an option root "/ABCZ24" after the namespace is
        // dropped, the product below is "ABC", which matches at once.
        String optionRoot = SymbolUtil.dropNamespace(SymbolUtil.getOptionRoot(instrument.getSymbol()));
        // Strip the leading char and the 3-char date code from the option root
        String instrumentProduct = optionRoot.substring(1, optionRoot.length() - 3);
        if (spanPriceProduct.equals(instrumentProduct))
            return true;
        // Product also matches with an additional "O" prefix or "X" suffix
        if (!("O" + spanPriceProduct).equals(instrumentProduct) && !(spanPriceProduct + "X").equals(instrumentProduct))
            return false;
        return true;

    }

    private boolean sameExpiration(MarginableInstrument instrument) {
        // Both calendars use GMT, so year and month are read the same way for the stored month and
        // for the instrument's listed month.
        Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        
        cal1.setTimeInMillis(contractMonth);
        cal2.setTimeInMillis(parseListedMonth(instrument));

        // An instrument whose listed month falls in the same year and month as contractMonth
        // passes; any other month or year fails here, before any narrower test runs.
        if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) || cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH))
            return false;

        // The narrower tests are exclusive and ordered: an exchange product symbol takes
        // precedence, so the week is ignored whenever both are set.
        if (exchangeProductSymbol != null)
            return !requiresMatchingByOptionRoot || isSameOptionRoot(instrument);
        if (week != null)
            return isSameWeek(instrument);
        // With neither qualifier set, only instruments without additional info match, so a plain
        // monthly price is not applied to instruments that carry such info.
        return instrument.getAdditionalInfo() == null;
            
    }
    
    private boolean isSameWeek(MarginableInstrument instrument) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Uses the start of the expiration day from the GMT timing table; WEEK_OF_MONTH depends on
        // the calendar's first day of week, so an expiry in the second calendar week of its month
        // yields "W2".
        cal.setTimeInMillis(Timing.GMT.getById(instrument.getExpirationDayId()).day_start);
        
        // week is stored as "W" followed by the week of the month
        return ("W" + cal.get(Calendar.WEEK_OF_MONTH)).equalsIgnoreCase(week);
    }

    /**
     * Converts the instrument's option root into a timestamp at 12:00 on the first day of its
     * listed month, in the local timing time zone; sameExpiration then reads only its year and
     * month in GMT.
     */
    public static long parseListedMonth(MarginableInstrument instrument) {
        FuturesExpiration expiration = FuturesExpiration.fromFutures(SymbolUtil.getOptionRoot(instrument.getSymbol()));
        
        Calendar c = Calendar.getInstance(Timing.LOCAL.getTimeZone());
        c.set(expiration.getYear(), expiration.getMonth(), 1, 12, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * Returns calendar year index (as specified by {@link Calendar#YEAR} constant).
     * We assume that last digit of the symbol contains last digit of the year number.
     * The decade is taken from the year of the instrument's expiration day, so for
     * symbol ESZ0 and expiration in 2009 the year is returned as 2000.
     */
    private static int getYearCalendarIndex(String symbol, MarginableInstrument instrument) {
        // take the last char
        String yearCode = symbol.substring(symbol.length() - 1);
        
        // get the year of the expiration day
        int currentYear = Timing.LOCAL.getById(instrument.getExpirationDayId()).yearNumber();
        
        try {
            int yearDigit = Integer.parseInt(yearCode);
            return currentYear / 10 * 10 + yearDigit;            
        } catch (NumberFormatException e) {
            return currentYear;
        }
    }

    private static int getMonthCalendarIndex(String symbol) {
        String monthCode;
        Matcher matcher = FUTURES_LISTED_MONTH_PATTERN.matcher(symbol);
        if (matcher.matches())
            // extract the month letter for futures symbols like "/ESZ12"
            monthCode = matcher.group(1);
        else
            // extract last but one char in the symbol for "normal" futures option symbols like "EDK0"
            monthCode = symbol.substring(symbol.length() - 2, symbol.length() - 1);

        switch (monthCode.charAt(0)) {
            case 'F':
                return Calendar.JANUARY;
            case 'G':
                return Calendar.FEBRUARY;
            case 'H':
                return Calendar.MARCH;
            case 'J':
                return Calendar.APRIL;
            case 'K':
                return Calendar.MAY;
            case 'M':
                return Calendar.JUNE;
            case 'N':
                return Calendar.JULY;
            case 'Q':
                return Calendar.AUGUST;
            case 'U':
                return Calendar.SEPTEMBER;
            case 'V':
                return Calendar.OCTOBER;
            case 'X':
                return Calendar.NOVEMBER;
            case 'Z':
                return Calendar.DECEMBER;
        }
        return Calendar.JANUARY;
    }


    @Override
    public String toString() {
        // Formats contractMonth as yyyyMM in GMT, the same way sameExpiration reads it.
        DateFormat gmtFormat = new SimpleDateFormat("yyyyMM");
        TimeZone gmtTime = TimeZone.getTimeZone("GMT");
        gmtFormat.setTimeZone(gmtTime);

        // A zero price is treated as unset, and the text says the minimal price increment applies
        // instead.
        String priceString = (price != 0 ? ("price = " + DoubleFormat.PRICE.format(price)) : "minimal price increment will be used");

        return futures + " [" + exchangeProductSymbol +"] " + marginableInstrumentType.toString() +
        " contract date = " + gmtFormat.format(new Date(contractMonth)) +" strike =" +
        DoubleFormat.STRIKE.format(strike) + " " + (week != null ? week + " ": "")  + priceString;
    }
}
