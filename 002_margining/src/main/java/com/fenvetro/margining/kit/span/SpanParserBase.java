/*
 * Shared base for SPAN risk-parameter parsers. A subclass receives each text line in parseLine and
 * fills the protected collections through helpers such as addCommodity and addTier. After the
 * reader is exhausted, parse calls buildSpanParameters, which turns the collected records into
 * risk arrays and combined commodities. It then keeps only the codes present in productMap,
 * renamed to "/"-prefixed mapped names. Nothing in this class clears the collections, so a second
 * parse on the same instance also sees the earlier data, and the static formats and calendar are
 * shared by all instances.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.ExpandedLayoutUtil;
import com.fenvetro.margining.kit.span.data.CombinedCommodityRecord;
import com.fenvetro.margining.kit.span.data.ContractDetails;
import com.fenvetro.margining.kit.span.data.SpanAllocationRecordDetails;
import com.fenvetro.margining.kit.span.splitallocation.ICESpanSplitAllocationRecord;
import com.fenvetro.tos.util.FuturesExpiration;
import com.fenvetro.util.MathUtil;
import com.fenvetro.util.Timing;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public abstract class SpanParserBase {

    protected static final SimpleDateFormat MONTH_FORMAT;
    protected static final SimpleDateFormat MONTH_DAY_FORMAT;
    protected static final SimpleDateFormat DAY_YEAR_MONTH_FORMAT;
    protected final static Calendar CALENDAR;

    static {
        // Parsing in GMT means a yyyyMM value yields midnight UTC of that month's first day,
        // whatever the JVM default zone is.
        MONTH_FORMAT = new SimpleDateFormat("yyyyMM");
        MONTH_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        MONTH_DAY_FORMAT = new SimpleDateFormat("yyyyMMdd");
        MONTH_DAY_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        // No zone is set on this format, so it parses in the JVM default time zone, unlike the two
        // formats above.
        DAY_YEAR_MONTH_FORMAT = new SimpleDateFormat("ddyyMM");
        CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }

    /**
     * The * quantifier means the empty string also matches; addTier uses this to blank out day
     * fields that hold any non-digit.
     */
    private static final Pattern INTEGER_STRING = Pattern.compile("^\\d*$");
    /**
     * Sentinels checked by addTier against month+day: an all-zero start becomes 0, and an all-zero
     * or all-nine end becomes Long.MAX_VALUE.
     */
    private static final String ZERO_DATE = "00000000";
    private static final String INFINITY_DATE = "99999999";

    protected final Map<String, CombinedCommodityRecord> codeToCombinedCommodity = new HashMap<>();
    /**
     * Filled only by addCommodity, when a commodity code is registered for the first time, so each
     * code points at the first combined commodity that listed it.
     */
    protected final Map<String, CombinedCommodityRecord> commodityToCombinedCommodity = new HashMap<>();
    protected final Map<String, CombinedCommodityRecord.Commodity> codeToCommodity = new HashMap<>();
    /**
     * Each entry is converted in buildSpanParameters with contractDetailsMap, so that map must be
     * complete before the build runs.
     */
    protected final Collection<SpanAllocationRecordDetails> splitAllocationRecords = new ArrayList<>();
    protected final Map<SpanContractKey, ContractDetails> contractDetailsMap = new HashMap<>();

    protected final Map<String, String> productMap;
    protected final List<String> exclusions;
    /**
     * Exchange prefix of each productMap key mapped to the product parts that share it.
     */
    protected Map<String, List<String>> exchangeTradability;

    protected SpanParserBase(Map<String, String> productMap, List<String> exclusions) {
        this.productMap = productMap;
        this.exclusions = exclusions;
        // Every productMap key must contain ':', because indexOf returns -1 otherwise and
        // substring(0, -1) throws. For example, the key "X:AB" groups "AB" under "X".
        this.exchangeTradability = productMap.keySet().stream()
            .collect(Collectors.groupingBy(exProduct -> exProduct.substring(0, exProduct.indexOf(':')),
                Collectors.mapping(exProduct -> exProduct.substring(exProduct.indexOf(':') + 1), Collectors.toList())));
    }

    /**
     * Characters 4-5 give the month 1-12, which becomes a zero-based index, and characters 2-3
     * give the two-digit year. Month 12 yields getMonthCode(11) plus the year digits. Blank input
     * or month "00" gives index -1 and the wildcard "*".
     */
    protected static String getContractStringDate(String ccyyMM) {
        int monthIndex = !ccyyMM.trim().isEmpty() ? Integer.parseInt(ccyyMM.substring(4, 6)) - 1: -1;
        if (monthIndex < 0) {
            return "*";
        }
        return String.valueOf(FuturesExpiration.getMonthCode(monthIndex)) + ccyyMM.substring(2, 4);

    }

    /**
     * Returns the field itself rather than a copy, so the caller sees later additions and can
     * change the contents.
     */
    public Collection<SpanAllocationRecordDetails> getSplitAllocationRecordsForUnitTest() {
        return splitAllocationRecords;
    }

    /**
     * Executes the actual SPAN parsing: reads the supplied <code>reader</code> line-by-line and
     * redirects the work to {@link #parseLine} and {@link #buildSpanParameters}.
     *
     * @param reader reader
     * @throws IOException if I/O error occurs
     * @throws ParseException if a parse error occurs
     */
    public SpanParameters parse(Reader reader) throws IOException, ParseException {
        LineNumberReader br = new LineNumberReader(reader);
        try {
            String line;
            while ((line = br.readLine()) != null)
                try {
                    parseLine(line);
                } catch (NumberFormatException nfe) {
                    String report = "failed parsing line #" + br.getLineNumber() + ": \"" + line + "\"";
                    throw new RuntimeException(report, nfe);
                }
        } finally {
            // Closing the LineNumberReader also closes the caller's reader, even when a line
            // fails.
            br.close();
        }
        // Runs only after every line has been read, because the build needs all commodities, tiers
        // and allocation records in place.
        return buildSpanParameters(exclusions);
    }

    public abstract void parseLine(String line) throws IOException;

    /**
     * Executes the parsing of the files for the futures prices.
     * @param directory where the prices are stored
     * @return map from commodity to future spec prices
     * @throws IOException if I/O error occurs
     */
    public abstract Map<String, List<FuturesSpanPrice>> parseFuturesPrices(File directory) throws IOException;

    public abstract Map<String, List<FuturesSpanPrice>> parseFuturesPrices(String string, List<String> exchanges)
        throws IOException;

    protected void addCommodity(CombinedCommodityRecord cc, String commodityCode) {
        commodityCode = commodityCode.trim();
        // Blank commodity slots in a record are skipped before any map is touched.
        if (commodityCode.isEmpty()) // skip empty fields...
            return;
        CombinedCommodityRecord.Commodity commodity = new CombinedCommodityRecord.Commodity(commodityCode);
        // putIfAbsent keeps the first registration. A code already seen under another combined
        // commodity is not added to the second one's list and does not change its owner.
        if (codeToCommodity.putIfAbsent(commodityCode, commodity) == null) {
            cc.commodities.add(commodity);
            commodityToCombinedCommodity.put(commodityCode, cc);
        }
    }

    /**
     * Works in three passes: build risk arrays for every commodity, build a CombinedCommodity with
     * its spread tiers, charge spreads, intra-commodity spreads and delivery charge for every
     * record, then keep only what productMap names.
     */
    protected SpanParameters buildSpanParameters(List<String> exclusions)
        throws ParseException, IOException
    {
        Map<String, RiskArrayParameters> riskArrayParameters = new HashMap<>();
        for (CombinedCommodityRecord.Commodity c : codeToCommodity.values()) {
            riskArrayParameters.put(c.code, c.createRiskArrayParameters());
        }

        Map<String, CombinedCommodity> combinedCommodities = new HashMap<>();
        for (CombinedCommodityRecord cc : codeToCombinedCommodity.values()) {
            List<SpreadChargeParameters.Tier> tiers = new ArrayList<>();
            for (CombinedCommodityRecord.Tier t : cc.tiers)
                tiers.add(new SpreadChargeParameters.Tier(t.number, t.start, t.end));

            List<ChargeSpread> spreads = new ArrayList<>();
            for (CombinedCommodityRecord.ChargeSpread s : cc.chargeSpreads) {
                List<ChargeSpread.Leg> legs = new ArrayList<>();
                for (CombinedCommodityRecord.ChargeLeg l : s.legs)
                    legs.add(new ChargeSpread.Leg(l.tier, l.side, l.delta));

                spreads.add(
                    new ChargeSpread(s.priority, s.chargeRate, legs)
                );
            }

            List<SeriesIntracommoditySpreadCharge> intraSpreadSerieses = new ArrayList<>();
            for (CombinedCommodityRecord.IntracommodityChargeSpread s : cc.intracommoditySpreadCharges) {
                List<SeriesIntracommoditySpreadCharge.Leg> legs = new ArrayList<>();
                for (CombinedCommodityRecord.IntracommodityChargeLeg l : s.legs) {
                    legs.add(new SeriesIntracommoditySpreadCharge.Leg(l.contractSymbol, l.side, l.delta));
                }
                intraSpreadSerieses.add(
                    new SeriesIntracommoditySpreadCharge(s.priority, s.chargeRate, legs)
                );
            }

            Set<String> products = new HashSet<>();
            for (CombinedCommodityRecord.Commodity c : cc.commodities)
                products.add(c.code);

            SpreadChargeParameters p = new SpreadChargeParameters(
                decode(cc.spreadChargeMethod),
                cc.intermonthMaintenanceRatio,
                tiers,
                spreads,
                intraSpreadSerieses
            );

            CombinedCommodity combinedCommodity = new CombinedCommodity(cc.code, products, p, cc.shortOptionMinimum, cc.maintenanceFactor);
            // Must run before the loop below, because the remapped copy takes its delivery
            // parameters from this object.
            addDeliveryCharge(combinedCommodity, cc);
            combinedCommodities.put(cc.code, combinedCommodity);
        }

        // Now select only those commodities and arrays that are actually mapped to our products

        Map<String, RiskArrayParameters> riskArrayParametersActual = new HashMap<>();
        Map<String, CombinedCommodity> combinedCommoditiesActual = new HashMap<>();
        // Keys whose commodity has no owning combined commodity or no risk array are skipped.
        // Several keys under one combined commodity each write an equivalent entry under the same
        // cc.code.
        for (Map.Entry<String, String> e : productMap.entrySet()) {
            CombinedCommodityRecord cc = commodityToCombinedCommodity.get(e.getKey());
            if (cc == null)
                continue;

            RiskArrayParameters r = riskArrayParameters.get(e.getKey());
            if (r == null)
                continue;

            // A mapped value "AB" produces the output key "/AB".
            String tosProduct = "/" + e.getValue();
            // The (int) cast below truncates the tick value, so a value of 12.5 is stored as 12.
            double tick = codeToCommodity.get(e.getKey()).tickValue;
            riskArrayParametersActual.put(
                tosProduct,
                new RiskArrayParameters(
                    tosProduct,
                    r.getPriceRanges(),
                    r.getVolatilityRanges(),
                    r.getExtremeMoveMultiplier(),
                    r.getExtremeMoveCoveredFraction(),
                    r.getDeltaScalingFactor(),
                    (int) tick
                )
            );

            CombinedCommodity combinedCommodity = combinedCommodities.get(cc.code);
            // The copy differs only in its product set, which remap turns from exchange commodity
            // codes into "/"-prefixed mapped names. Codes missing from productMap are dropped.
            CombinedCommodity combinedCommodityRemapped = new CombinedCommodity(
                combinedCommodity.getCode(),
                remap(combinedCommodity.getProducts()),
                combinedCommodity.getChargeParameters(),
                combinedCommodity.getShortOptionMinimum(),
                combinedCommodity.getMaintenanceFactor()
            );
            combinedCommodityRemapped.setDeliveryChargeParameters(combinedCommodity.getDeliveryChargeParameters());
            combinedCommoditiesActual.put(cc.code, combinedCommodityRemapped);
        }

        // Allocation records are converted from every collected detail, with no filtering by
        // productMap.
        Collection<ICESpanSplitAllocationRecord> splitAllocationRecords = new ArrayList<>();
        for (SpanAllocationRecordDetails details : this.splitAllocationRecords) {
            splitAllocationRecords.add(details.createRecord(contractDetailsMap));
        }

        return new SpanParameters(riskArrayParametersActual, combinedCommoditiesActual, splitAllocationRecords);
    }

    /**
     * Leaves the delivery parameters unset when the record has no method code; otherwise the
     * combined commodity's maintenance factor serves as the ratio.
     */
    private void addDeliveryCharge(CombinedCommodity combinedCommodity, CombinedCommodityRecord cc) throws ParseException {
        if (cc.deliveryChargeMethodCode == null || cc.deliveryChargeMethodCode.isEmpty()) {
            return;
        }

        SpreadChargeParameters.SpreadChargeMethod chargeMethod = decode(cc.deliveryChargeMethodCode);
        double initialMaintenanceRatio = combinedCommodity.getMaintenanceFactor();
        List<SpreadChargeParameters.Tier> tiers = generateTiers(chargeMethod, cc.deliveryCharges);
        // Tiers and spreads come from the same list in the same order, so spread k refers to tier
        // k.
        List<ChargeSpread> chargeSpreads = generateChargeSpreads(chargeMethod, cc.deliveryCharges);
        combinedCommodity.setDeliveryChargeParameters(
            new SpreadChargeParameters(
                chargeMethod,
                initialMaintenanceRatio,
                tiers,
                chargeSpreads,
                Collections.emptyList()
            )
        );
    }

    /**
     * Produces one spread per delivery charge, numbered from 1 to match generateTiers. Each spread
     * has a single leg with side 0 and delta 0, priority 0, the month rate as its rate and the
     * outright rate as rate2. The NONE method gives an empty list.
     */
    protected List<ChargeSpread> generateChargeSpreads(SpreadChargeParameters.SpreadChargeMethod chargeMethod,
        List<CombinedCommodityRecord.DeliveryCharge> deliveryCharges)
    {
        if (chargeMethod == SpreadChargeParameters.SpreadChargeMethod.NONE) {
            return new ArrayList<>();
        }
        List<ChargeSpread> chargeSpreads = new ArrayList<>();

        for (int i = 0; i < deliveryCharges.size(); i++) {
            double rate = deliveryCharges.get(i).deliveryMthChargeRate;
            double rate2 = deliveryCharges.get(i).deliveryMthChargeRateOutright;
            addChargeSpread(rate, rate2, i + 1, chargeSpreads);
        }

        return chargeSpreads;
    }

    protected void addChargeSpread(double rate, double rate2, int tierNumber, List<ChargeSpread> chargeSpreads) {
        List<ChargeSpread.Leg> legList = new ArrayList<>();
        legList.add(new ChargeSpread.Leg(tierNumber, 0, 0));
        ChargeSpread chargeSpread = new ChargeSpread(0, rate, legList);
        chargeSpread.setRate2(rate2);
        chargeSpreads.add(chargeSpread);
    }

    protected List<SpreadChargeParameters.Tier> generateTiers(SpreadChargeParameters.SpreadChargeMethod chargeMethod,
        List<CombinedCommodityRecord.DeliveryCharge> deliveryCharges) throws ParseException
    {
        if (chargeMethod == SpreadChargeParameters.SpreadChargeMethod.NONE) {
            return new ArrayList<>();
        }
        List<SpreadChargeParameters.Tier> tierList = new ArrayList<>();

        for (int i = 0; i < deliveryCharges.size(); i++) {
            int tierNumber = i + 1;
            CombinedCommodityRecord.DeliveryCharge deliveryCharge = deliveryCharges.get(i);

            // Tier bounds are the start and end instants that ExpandedLayoutUtil derives from the
            // delivery month and day/week code.
            long startTime = ExpandedLayoutUtil.getMonthStartInMillis(deliveryCharge.deliveryMonth, deliveryCharge.contractDayWkCode);
            long endTime = ExpandedLayoutUtil.getMonthEndInMillis(deliveryCharge.deliveryMonth, deliveryCharge.contractDayWkCode);

            SpreadChargeParameters.Tier tier = new SpreadChargeParameters.Tier(tierNumber, startTime, endTime);
            tierList.add(tier);
        }
        return tierList;
    }

    /**
     * Codes without a productMap entry are omitted, so the result can be smaller than the source
     * or empty.
     */
    protected Set<String> remap(Set<String> source) {
        Set<String> mapped = new HashSet<>();
        for (String s : source) {
            String tos = productMap.get(s);
            if (tos != null)
                mapped.add("/" + tos);
        }
        return mapped;
    }

    /**
     * Only the exact code "10" selects TABLE; null and every other value give NONE.
     */
    protected static SpreadChargeParameters.SpreadChargeMethod decode(String code) {
        return "10".equals(code) ? SpreadChargeParameters.SpreadChargeMethod.TABLE
            : SpreadChargeParameters.SpreadChargeMethod.NONE;
    }

    /**
     * Adds a spread tier to cc from raw month and day fields; a blank tier number adds nothing.
     */
    protected void addTier(CombinedCommodityRecord cc, String number, String startMonth, String endMonth, String startDay, String endDay) {
        number = number.trim();
        if (number.isEmpty())
            return;
        startMonth = startMonth.trim();
        endMonth = endMonth.trim();
        startDay = startDay.trim();
        endDay = endDay.trim();
        try {
            if (!INTEGER_STRING.matcher(startDay).matches()) {
                startDay = "";
            }
            if (!INTEGER_STRING.matcher(endDay).matches()) {
                endDay = "";
            }
            // A positive day parses the full yyyyMMdd date. An empty or zero day falls back to the
            // start of the month.
            long start = !startDay.isEmpty() && Integer.parseInt(startDay) > 0 ?
                MONTH_DAY_FORMAT.parse(startMonth + startDay).getTime() :
                MONTH_FORMAT.parse(startMonth).getTime();

            // startMonth "000000" with startDay "00" concatenates to ZERO_DATE, so the leniently
            // parsed value is replaced by 0.
            if (ZERO_DATE.equals(startMonth + startDay)) {
                start = 0;
            }
            // "999999"+"99" and "000000"+"00" give an open end. "999999" with an empty day does
            // not match INFINITY_DATE and goes to getEndDate.
            long end = ZERO_DATE.equals(endMonth + endDay) || INFINITY_DATE.equals(endMonth + endDay) || endMonth.isEmpty() ?
                Long.MAX_VALUE :
                getEndDate(endMonth, endDay);

            cc.tiers.add(
                new CombinedCommodityRecord.Tier(
                    Integer.valueOf(number),
                    start,
                    end
                )
            );
        }
        catch (ParseException e) {
            // A date that cannot be parsed only prints a stack trace, and the tier is not added.
            e.printStackTrace();
        }
    }

    /**
     * Scales the price by 100 for the codes isTreasureProduct lists and passes the result through
     * MathUtil.roundDecimal, so 4.5 becomes 450. Other products keep the parsed price.
     */
    public static double multiplyTreasuresPrice(String product, double parsedPrice) {
        return isTreasureProduct(product) ? MathUtil.roundDecimal(parsedPrice * 100) : parsedPrice;
    }

    /**
     * The match ignores case against nine fixed codes, and null gives false because
     * equalsIgnoreCase(null) is false.
     */
    public static boolean isTreasureProduct(String product) {
        return "ZC".equalsIgnoreCase(product) ||
            "ZO".equalsIgnoreCase(product) ||
            "ZS".equalsIgnoreCase(product) ||
            "ZW".equalsIgnoreCase(product) ||
            "CC".equalsIgnoreCase(product) ||
            "XC".equalsIgnoreCase(product) ||
            "XK".equalsIgnoreCase(product) ||
            "XW".equalsIgnoreCase(product) ||
            "KE".equalsIgnoreCase(product);
    }

    /**
     * Called by addTier only for a non-empty end month that is not one of the sentinels.
     */
    protected abstract long getEndDate(String endMonth, String endDay) throws ParseException;

    protected static int getDayIdByDateString(String date) {
        long expiryDate = -1;
        try {
            // On a parse failure, expiryDate stays -1 and the lookup runs on that instant.
            expiryDate = MONTH_DAY_FORMAT.parse(date).getTime();
        } catch (ParseException e) {
            System.err.println("Cannot parse date in line: " + date);
        }
        int dayId = Timing.GMT.getByTime(expiryDate).day_id;
        // SimpleDateFormat is lenient by default, so a day of "00" parses as the day before the
        // month's first, and the day id is raised by one to compensate.
        if (date.endsWith("00")) {
            dayId++;
        }
        return dayId;
    }
}
