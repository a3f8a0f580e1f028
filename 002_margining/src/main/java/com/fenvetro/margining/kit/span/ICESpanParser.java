/*
 * Reads fixed-width ICE SPAN records: a two-character record code followed by positional fields,
 * some of whose widths come from the ICEParserContext. parseFuturesPrices walks a whole file and
 * collects futures and futures-option settlement prices keyed by futures symbol. parseLine is
 * handed one line at a time and fills the base class's combined commodity, tier, spread, scan
 * range, contract detail and split allocation structures. Both paths rely on record order. A
 * combined contract record sets the exchange and current combined record, a contract record sets
 * the current contract, and an expiry record sets the current expiry. Later risk array, tier and
 * spread records attach to whatever is current, and this state lives in instance fields that carry
 * over from line to line.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.kit.span.data.CombinedCommodityRecord;
import com.fenvetro.margining.kit.span.data.ContractDetails;
import com.fenvetro.margining.kit.span.data.ContractExpiryDetails;
import com.fenvetro.margining.kit.span.data.SeriesDetails;
import com.fenvetro.margining.kit.span.data.SpanAllocationRecordDetails;
import com.fenvetro.tos.util.SanitizeUtil;
import com.fenvetro.tos.util.SymbolUtil;
import com.fenvetro.util.MathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ICE SPAN parser.
 */
public final class ICESpanParser extends SpanParserBase {
    /**
     * Supplies the widths of fields whose length varies by layout, such as the tick denominator,
     * scanning range, settlement price and spread deltas; every offset after such a field shifts
     * by that width.
     */
    private final ICEParserContext context;

    /**
     * Set from each combined contract record and used as the prefix of product map keys; until the
     * first such record a key begins with a bare colon.
     */
    private String exchange = "";

    /**
     * Details of the contract being read; null makes the following expiry and risk array records
     * yield no prices.
     */
    private ContractDetails currentContractDetails;
    private ContractExpiryDetails currentContractExpiryDetails;
    /**
     * Result of parseFuturesPrices, futures symbol to prices in file order; it is not cleared
     * between calls, so a second parse on the same instance adds to and returns the same map.
     */
    private Map<String, List<FuturesSpanPrice>> futuresSpanPrices = new HashMap<>();

    public ICESpanParser(Map<String, String> productMap, ICEParserContext context) {
        super(productMap, null);
        this.context = context;
    }

    /**
     * Opens the file and delegates to the reader-based loop; try-with-resources closes the reader
     * even when parsing throws.
     */
    @Override
    public Map<String, List<FuturesSpanPrice>> parseFuturesPrices(File fileToBeParsed) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(fileToBeParsed))) {
            return parseFuturesPrices(br);
        }
    }

    /**
     * Parse Futures Prices from ICE span files
     *
     * @param fileToBeParsed path of the file to parse
     * @param exclusions     not used by this parser
     * @return futures symbol to the list of its span prices
     * @throws IOException in case of i/o errors
     */
    @Override
    public Map<String, List<FuturesSpanPrice>> parseFuturesPrices(
        String fileToBeParsed, List<String> exclusions) throws IOException {
        // The path goes through SanitizeUtil.ensureSafeFilePath before it is opened; otherwise
        // this matches the File overload.
        try (BufferedReader br =
            new BufferedReader(new FileReader(SanitizeUtil.ensureSafeFilePath(fileToBeParsed).toString()))) {
            return parseFuturesPrices(br);
        }
    }

    /**
     * Only the four record types carrying contract, expiry and settlement data matter here, and
     * they must arrive in file order so each risk array row finds its contract and expiry.
     */
    private Map<String, List<FuturesSpanPrice>> parseFuturesPrices(BufferedReader br) throws IOException {
        String line;
        while ((line = br.readLine()) != null) {
            // Lines too short to hold a record code are skipped rather than failing in substring.
            if (line.length() < 2) {
                continue;
            }
            try {
                ICERecordType recordType = ICERecordType.findByCode(line.substring(0, 2));
                if (recordType == null) {
                    continue;
                }
                switch (recordType) {
                    case COMBINED_CONTRACT_DETAILS:
                        parseCombinedContractDetails(line);
                        break;
                    case CONTRACT_DETAILS:
                        parseContractDetailsForFuturesPrices(line);
                        break;
                    case CONTRACT_EXPIRY_DETAILS:
                        parseContractExpiryDetailsForFuturesPrices(line);
                        break;
                    case RISK_ARRAY_RECORD:
                        parseRiskArrayRecordForFuturesPrices(line);
                        break;
                    default:
                }
            } catch (RuntimeException e) {
                // The offending line is printed before rethrowing so the failure can be traced to
                // its input; parsing stops at the first such line.
                System.err.println("Cannot parse line '" + line + "'");
                throw e;
            }
        }
        return futuresSpanPrices;
    }

    /**
     * The record code is trimmed before lookup here. Contract records go through
     * parseContractDetails, which also builds price details for mapped products, while risk array
     * records feed scan ranges rather than prices.
     */
    @Override
    public void parseLine(String line) {
        ICERecordType recordType = ICERecordType.findByCode(line.substring(0, 2).trim());
        // Records of unknown types are ignored
        if (recordType == null) {
            return;
        }
        switch (recordType) {
            case COMBINED_CONTRACT_DETAILS:
                parseCombinedContractDetails(line);
                break;
            case CONTRACT_DETAILS:
                parseContractDetails(line);
                break;
            case CONTRACT_EXPIRY_DETAILS:
                parseContractExpiryDetails(line);
                break;
            case RISK_ARRAY_RECORD:
                parseRiskArray(line);
                break;
            case POSITION_SPLIT_ALLOCATION_DETAILS:
                parsePositionSplitAllocationDetails(line);
                break;
            case TIER_DETAILS:
                parseTierDetails(line);
                break;
            case LEG_SPREAD_DETAILS:
                parseLegSpreadDetails(line);
                break;
            case STRATEGY_SPREAD_DETAILS:
                parseStrategySpreadDetails(line);
                break;
            case CUSTOMER_MARGIN_RATIOS:
                parseCustomerMarginRatios(line);
                break;
            default:
                // Other record types are ignored
                break;
        }
    }

    // SAP
    private void parsePositionSplitAllocationDetails(String line) {
        // Both codes use a fixed "IPE:" prefix rather than the current exchange, and the record is
        // dropped unless both appear in the product map.
        String contractCode = "IPE:" + line.substring(2, 5).trim();
        String mappedContractCode = "IPE:" + line.substring(22, 25).trim();
        if (!productMap.containsKey(contractCode) || !productMap.containsKey(mappedContractCode)) {
            // contracts that are not in the product map are ignored
            return;
        }
        String originalCode = productMap.get(contractCode);
        String mappedCode = productMap.get(mappedContractCode);

        // Original position: type at column 5, expiry in 6 to 14, strike in 14 to 22; the mapped
        // position repeats this layout 20 characters later, and the delta runs to the end of the
        // line.
        MarginableInstrumentType contractType = parseMarginableInstrumentType(line.substring(5, 6));
        int expiryDate = getDayIdByDateString(line.substring(6, 14));
        int strikePrice = Integer.valueOf(line.substring(14, 22).trim());

        MarginableInstrumentType mappedContractType = parseMarginableInstrumentType(line.substring(25, 26));
        int mappedExpiryDate = getDayIdByDateString(line.substring(26, 34));
        int mappedStrikePrice = Integer.valueOf(line.substring(34, 42).trim());

        double delta = Double.valueOf(line.substring(42).trim());

        // Only F, P and C map to an instrument type; any other type code drops the record.
        if (contractType == null || mappedContractType == null) {
            return;
        }
        SpanAllocationRecordDetails details = new SpanAllocationRecordDetails();
        details.setOriginalPosition(originalCode, contractType, expiryDate, strikePrice);
        details.setMappedPosition(mappedCode, mappedContractType, mappedExpiryDate, mappedStrikePrice);
        details.setDelta(delta);
        splitAllocationRecords.add(details);
    }

    private void parseCombinedContractDetails(String line) {
        // Exchange sits in columns 28 to 31 and the combined commodity code in 2 to 5; an existing
        // record for the code is reused.
        exchange = getFieldValue(line, 28, 3);
        CombinedCommodityRecord record = getOrCreateCombinedCommodityRecord(getFieldValue(line, 2, 3));
        record.currency = line.substring(31, 34).trim();
        record.spreadChargeMethod = "10"; // always
        record.maintenanceFactor = 1.0; // always
        // Stored only while still NaN, so once set, later records for the same code leave it
        // unchanged.
        if (Double.isNaN(record.shortOptionMinimum)) {
            record.shortOptionMinimum = Integer.valueOf(line.substring(44, 54).trim());
        }
        // These become current for the contract records that follow; addToCommodity copies the
        // extreme multiplier and cover into each newly created commodity.
        currentCombinedContract = record;
        currentExtremeMultiplier = Double.valueOf(line.substring(34, 38).trim());
        currentExtremeCover = Double.valueOf(line.substring(38, 44).trim());
    }

    private void parseTierDetails(String line) {
        // Each tier takes 18 characters after the two-digit count: number 2, start month 6, start
        // day 2, end month 6, end day 2. With three tiers i takes 0, 18 and 36, so the third
        // tier's number is read from columns 40 to 42.
        final int tierRecordLength = 18;
        int numberOfTiers = Integer.parseInt(line.substring(2, 4).trim());
        for (int i = 0; i < numberOfTiers * tierRecordLength; i += tierRecordLength) {
            String tierNumber = line.substring(4 + i, 6 + i).trim();
            String tierStartMonth = line.substring(6 + i, 12 + i).trim();
            String tierStartDay = line.substring(12 + i, 14 + i).trim();
            String tierEndMonth = line.substring(14 + i, 20 + i).trim();
            String tierEndDay = line.substring(20 + i, 22 + i).trim();
            // Tiers attach to the combined contract record read most recently.
            addTier(currentCombinedContract, tierNumber, tierStartMonth, tierEndMonth, tierStartDay, tierEndDay);
        }
    }

    @Override
    protected long getEndDate(String endMonth, String endDay) throws ParseException {
        // Returns an exclusive end. With no day, or a day of zero or less, the month is parsed and
        // one month added, giving the start of the next month; otherwise month and day are parsed
        // together and one day added.
        if (endDay.isEmpty() || Integer.parseInt(endDay) <= 0) {
            CALENDAR.setTime(MONTH_FORMAT.parse(endMonth));
            CALENDAR.add(Calendar.MONTH, 1);
        } else {
            CALENDAR.setTime(MONTH_DAY_FORMAT.parse(endMonth + endDay));
            CALENDAR.add(Calendar.DATE, 1);
        }
        return CALENDAR.getTimeInMillis();
    }

    private void parseLegSpreadDetails(String line) {
        int priority = Integer.valueOf(line.substring(2, 5).trim());
        List<CombinedCommodityRecord.ChargeSpread> spreads = currentCombinedContract.chargeSpreads;
        // A new spread starts only when the priority differs from the last spread's, so
        // consecutive records with equal priority extend one spread. For example, priorities 1, 1,
        // 2 give two spreads, the first holding both records' legs, and each record overwrites the
        // charge rate.
        int lastPriority = spreads.isEmpty() ? -1 : spreads.get(spreads.size() - 1).priority;
        if (priority != lastPriority) {
            spreads.add(new CombinedCommodityRecord.ChargeSpread());
        }
        CombinedCommodityRecord.ChargeSpread s = spreads.get(spreads.size() - 1);
        s.priority = priority;
        // The charge rate is scaled by the combined record's riskExponent.
        s.chargeRate = Double.valueOf(line.substring(5, 15).trim()) * currentCombinedContract.riskExponent;
        int legsNumber = Integer.valueOf(line.substring(15, 17).trim());
        // Each leg is a 2-character tier, a delta of context width and one side character. With a
        // delta width of 7 a leg is 10 characters: leg 0 reads tier at 17, delta at 19 and side at
        // 26, and leg 1 starts at 27.
        final int legRecordLength = 2 + context.getFieldLength(ICERecordField.LEG_SPREAD_DELTA) + 1;
        for (int i = 0; i < legsNumber * legRecordLength; i += legRecordLength) {
            // strOffset restarts at 17 on each pass while i carries the leg's offset.
            int strOffset = 17;
            CombinedCommodityRecord.ChargeLeg leg = new CombinedCommodityRecord.ChargeLeg();
            leg.tier = Integer.valueOf(getFieldValue(line, strOffset + i, 2));
            strOffset += 2;
            leg.delta = Integer.valueOf(getFieldValue(line, strOffset + i, ICERecordField.LEG_SPREAD_DELTA));
            strOffset += context.getFieldLength(ICERecordField.LEG_SPREAD_DELTA);
            // 'A' gives side 1; any other character gives -1.
            leg.side = line.charAt(strOffset + i) == 'A' ? 1 : -1;
            s.legs.add(leg);
        }
    }

    /**
     * Reads a fixed-width field and trims padding; the line must reach cursor + length or
     * substring throws.
     */
    private static String getFieldValue(String line, int cursor, int length) {
        return line.substring(cursor, cursor + length).trim();
    }

    /**
     * Same, with the width taken from the context for a variable-length field.
     */
    private String getFieldValue(String line, int cursor, ICERecordField field) {
        return getFieldValue(line, cursor, context.getFieldLength(field));
    }

    private void parseStrategySpreadDetails(String line) {
        // Grouped by priority as leg spreads are, but the priority is six characters wide and each
        // leg names a contract date instead of a tier.
        int priority = Integer.valueOf(line.substring(2, 8).trim());
        List<CombinedCommodityRecord.IntracommodityChargeSpread> spreads =
            currentCombinedContract.intracommoditySpreadCharges;
        int lastPriority = spreads.isEmpty() ? -1 : spreads.get(spreads.size() - 1).priority;
        if (priority != lastPriority) {
            spreads.add(new CombinedCommodityRecord.IntracommodityChargeSpread());
        }
        CombinedCommodityRecord.IntracommodityChargeSpread s = spreads.get(spreads.size() - 1);
        s.priority = priority;
        s.chargeRate = Double.valueOf(line.substring(8, 18).trim()) * currentCombinedContract.riskExponent;
        int legsNumber = Integer.valueOf(line.substring(18, 20).trim());
        // A leg is an 8-character contract date, a delta of context width and one side character.
        // With a delta width of 7, leg 0 has date at 20, delta at 28 and side at 35, and leg 1
        // starts at 36.
        final int legRecordLength = 9 + context.getFieldLength(ICERecordField.STRATEGY_SPREAD_DELTA);
        for (int i = 0; i < legsNumber * legRecordLength; i += legRecordLength) {
            int cursor = 20 + i;
            CombinedCommodityRecord.IntracommodityChargeLeg leg = new CombinedCommodityRecord.IntracommodityChargeLeg();
            String contractDate = getFieldValue(line, cursor, 8);
            cursor += 8;
            // The raw date becomes a contract string through the base class's
            // getContractStringDate.
            leg.contractSymbol = getContractStringDate(contractDate);
            leg.delta = Integer.valueOf(getFieldValue(line, cursor, ICERecordField.STRATEGY_SPREAD_DELTA));
            cursor += context.getFieldLength(ICERecordField.STRATEGY_SPREAD_DELTA);
            leg.side = line.charAt(cursor) == 'A' ? 1 : -1;
            s.legs.add(leg);
        }
    }

    private void parseCustomerMarginRatios(String line) {
        // Only the first ratio read for this combined record is kept; later records leave it
        // unchanged once it is no longer NaN.
        if (Double.isNaN(currentCombinedContract.intermonthMaintenanceRatio)) {
            currentCombinedContract.intermonthMaintenanceRatio = Double.valueOf(line.substring(15, 20).trim());
        }
    }

    /**
     * Type character at column 5 of the last contract record: 'F' enables price ranges in risk
     * arrays, and 'O' enables volatility ranges in expiry records.
     */
    private char currentContractType;
    /**
     * Scanning range times the contract's tick value, applied to each futures risk array of that
     * contract.
     */
    private double scanningRange;
    /**
     * Contract date of the last expiry record, the key under which ranges are added.
     */
    private String rangesDate;

    /**
     * Tier, spread and ratio records, and newly created commodities, attach to this record.
     */
    private CombinedCommodityRecord currentCombinedContract;
    private double currentExtremeMultiplier;
    private double currentExtremeCover;
    private CombinedCommodityRecord.Commodity currentContract;

    private void parseContractDetails(String line) {
        // The key uses the current exchange, unlike split allocation records, which always use
        // "IPE:".
        String code = exchange + ":" + getFieldValue(line, 2, 3);
        // Must run first: it sets currentContract, whose tickValue scales the scanning range
        // below.
        addToCommodity(line, code);
        currentContractType = line.charAt(5);
        // The scanning range follows the tick denominator, so its column moves with that width; a
        // width of 6 puts it at 75, and a range of 30 with a tick value of 10 gives 300.
        int cursor = 69 + context.getFieldLength(ICERecordField.CONTRACT_TICK_DENOMINATOR);
        scanningRange = Integer.valueOf(getFieldValue(line,
            cursor,
            ICERecordField.CONTRACT_SCANNING_RANGE)) * currentContract.tickValue;
        saveContractDetails(line, code);
    }

    private void saveContractDetails(String line, String code) {
        String contractCode = productMap.get(code);
        if (contractCode == null) {
            // Only contracts listed in the product map are of interest
        } else {
            // This sets currentContractDetails, which the key below reads.
            parseContractDetailsForFuturesPrices(line);
            // The key pairs the mapped product code with the generic contract type. An unsupported
            // type leaves no details to keep.
            if (currentContractDetails != null) {
                SpanContractKey key = new SpanContractKey(contractCode, currentContractDetails.genericContractType);
                // A later record with the same product and type replaces the earlier entry.
                contractDetailsMap.put(key, currentContractDetails);
            }
        }
    }

    private void addToCommodity(String line, String code) {
        // Only the first record for a code creates the commodity and reads its multiplier, cover,
        // delta scaling and tick value; later records with that code reuse it without rereading
        // those fields.
        if (!codeToCommodity.containsKey(code)) {
            addCommodity(currentCombinedContract, code);
            currentContract = codeToCommodity.get(code);
            currentContract.extremeMultiplier = currentExtremeMultiplier;
            currentContract.extremeCover = currentExtremeCover;
            // Delta scaling is 8 characters at 49 and tick value 14 characters at 35, both shifted
            // by the tick denominator width.
            int cursor = 49 + context.getFieldLength(ICERecordField.CONTRACT_TICK_DENOMINATOR);
            currentContract.deltaScaling = Double.valueOf(getFieldValue(line, cursor, 8));
            cursor = 35 + context.getFieldLength(ICERecordField.CONTRACT_TICK_DENOMINATOR);
            currentContract.tickValue = Double.valueOf(getFieldValue(line, cursor, 14));
        } else {
            currentContract = codeToCommodity.get(code);
        }
    }

    private void parseContractExpiryDetails(String line) {
        // The contract date in columns 33 to 39 keys the ranges that follow, including those from
        // later risk array records.
        rangesDate = getContractStringDate(line.substring(33, 39).trim());
        // Only option contracts take a volatility shift, read from columns 18 to 24 and stored as
        // an absolute range.
        if (currentContractType == 'O') {
            double volatilityShiftUp = Double.valueOf(line.substring(18, 24).trim());
            currentContract.addVolatilityRange(rangesDate, volatilityShiftUp, ScanRangeQuotationMethod.ABSOLUTE);
        }
    }

    private void parseRiskArray(String line) {
        if (currentContractType == 'F') {
            // Composite delta is the 9-character field after the settlement price, whose width
            // comes from the context.
            int cursor = 17 + context.getFieldLength(ICERecordField.SETTLEMENT_PRICE);
            double compositeDelta = Double.valueOf(getFieldValue(line,
                cursor,
                9));
            // Rounded to a whole number: a scanning range of 300 with composite delta 0.95 gives
            // 285.
            double priceRange = Math.round(scanningRange * compositeDelta);
            currentContract.addPriceRange(rangesDate, priceRange, ScanRangeQuotationMethod.ABSOLUTE);
        }
    }

    /**
     * Creates and registers the record on first use, so repeated combined records for one code
     * share one object.
     */
    private CombinedCommodityRecord getOrCreateCombinedCommodityRecord(String code) {
        CombinedCommodityRecord cc = codeToCombinedCommodity.get(code);
        if (cc == null) {
            codeToCombinedCommodity.put(code, cc = new CombinedCommodityRecord(code));
        }
        return cc;
    }

    /**
     * Parse Contract details in order to retrieve the set of futures prices
     *
     * @param line
     */
    private void parseContractDetailsForFuturesPrices(String line) {
        // Stays null for unsupported types, which clears currentContractDetails so that contract's
        // expiries and risk arrays produce no prices.
        ContractDetails cd = null;

        String genericContractType = line.substring(5, 6).trim();
        if (ContractDetails.isSupportedContractType(genericContractType)) {
            cd = new ContractDetails();
            cd.genericContractType = genericContractType;
            cd.contractCode = line.substring(2, 5).trim();
            int cursor = 29;
            // Tick denominator sits at 29 with a context width; the decimal locator is 6
            // characters at 57, shifted by that width.
            cd.tickDenominator =
                Integer.parseInt(getFieldValue(line, cursor, ICERecordField.CONTRACT_TICK_DENOMINATOR));
            cursor = 57 + context.getFieldLength(ICERecordField.CONTRACT_TICK_DENOMINATOR);
            cd.decimalLocator = Integer.parseInt(getFieldValue(line, cursor, 6));
        }

        currentContractDetails = cd;
    }

    /**
     * Parse Contract Expiry details in order to build futures and futures options
     *
     * @param line
     */
    private void parseContractExpiryDetailsForFuturesPrices(String line) {
        ContractExpiryDetails ced = null;

        if (currentContractDetails != null) {
            ced = new ContractExpiryDetails();
            // Kept as raw 8-character strings: the group 1 date names the futures month in the
            // symbol, and the expiry date gives an option's contract month and week.
            ced.expiryGroup1Date = line.substring(33, 41);
            ced.expiryDate = line.substring(2, 10);
        }

        currentContractExpiryDetails = ced;
    }

    private void parseRiskArrayRecordForFuturesPrices(String line) {
        if (currentContractExpiryDetails != null) {
            SeriesDetails sd = new SeriesDetails();

            // Strike in columns 2 to 10, contract type in 10 to 12, then five skipped characters,
            // so the settlement price starts at 17.
            int cursor = 2;
            sd.strikePrice = Integer.parseInt(getFieldValue(line, cursor, 8));
            cursor += 8;
            sd.contractType = getFieldValue(line, cursor, 2);
            cursor += 2 + 5;
            sd.settlementPrice = Integer.parseInt(getFieldValue(line, cursor, ICERecordField.SETTLEMENT_PRICE));

            // Generic type "F" yields a futures price; any other supported type is priced as an
            // option on the same futures symbol.
            FuturesSpanPrice fsp = currentContractDetails.genericContractType.equals("F") ?
                buildFuturesSpanPrice(currentContractDetails, currentContractExpiryDetails, sd) :
                buildFuturesOptionSpanPrice(currentContractDetails, currentContractExpiryDetails, sd);

            // Null means the product is unmapped or an option date did not parse, and the row is
            // dropped; rows for one futures symbol are appended in file order.
            if (fsp != null) {
                List<FuturesSpanPrice> futuresSpanPriceList = futuresSpanPrices.get(fsp.getFutures());
                if (futuresSpanPriceList == null) {
                    futuresSpanPriceList = new ArrayList<FuturesSpanPrice>();
                }
                futuresSpanPriceList.add(fsp);
                futuresSpanPrices.put(fsp.getFutures(), futuresSpanPriceList);
            }

        }
    }

    private FuturesSpanPrice buildFuturesSpanPrice(ContractDetails cd, ContractExpiryDetails ced, SeriesDetails sd) {
        FuturesSpanPrice fsp = null;

        String futuresSymbol = getFuturesSymbol(cd.contractCode, ced.expiryGroup1Date);
        if (futuresSymbol != null) {
            fsp = new FuturesSpanPrice();
            fsp.setFutures(futuresSymbol);
            // The cast avoids integer division: a settlement of 8250 with a tick denominator of
            // 100 gives 82.5 before multiplyTreasuresPrice is applied.
            fsp.setPrice(multiplyTreasuresPrice(cd.contractCode, (double) sd.settlementPrice / cd.tickDenominator));
        }

        return fsp;
    }

    private FuturesSpanPrice buildFuturesOptionSpanPrice(ContractDetails cd,
        ContractExpiryDetails ced,
        SeriesDetails sd) {
        FuturesOptionSpanPrice fosp = null;

        // The futures symbol and price come from the option row's own settlement and group 1 date.
        FuturesSpanPrice fsp = buildFuturesSpanPrice(cd, ced, sd);
        if (fsp != null) {
            fosp = new FuturesOptionSpanPrice();
            fosp.setFutures(fsp.getFutures());
            fosp.setPrice(fsp.getPrice());
            // Any trimmed contract type other than "P" becomes a call.
            fosp.setOptionType(sd.contractType.trim().equals("P") ?
                MarginableInstrumentType.PUT :
                MarginableInstrumentType.CALL);
            // The decimal locator places the implied decimal point: strike 825000 with locator 4
            // gives 82.5 before multiplyTreasuresPrice.
            fosp.setStrike(multiplyTreasuresPrice(cd.contractCode,
                MathUtil.roundDecimal(sd.strikePrice / Math.pow(10, cd.decimalLocator))));
            try {
                // contract month is set to noon of its first day
                fosp.setContractMonth(MONTH_FORMAT.parse(ced.expiryDate.substring(0, 6)).getTime()
                    + 43200000L);
                // A day of 00 means no week label; otherwise CALENDAR's week of month for that day
                // gives a label such as "W3".
                if (Integer.parseInt(ced.expiryDate.substring(6, 8)) != 0) {
                    CALENDAR.setTime(MONTH_DAY_FORMAT.parse(ced.expiryDate.substring(0, 8)));
                    fosp.setWeek("W" + CALENDAR.get(Calendar.WEEK_OF_MONTH));
                }
            } catch (ParseException pe) {
                // A date that fails to parse drops the whole option price, not just its week.
                return null; // unable to recognize format
            }
        }

        return fosp;
    }

    private String getFuturesSymbol(String contractCode, String expiryDate) {
        String futuresSymbol = null;

        // The symbol is "/" plus the mapped product without its namespace plus the contract date
        // string, with the namespace appended back.
        String tosProduct = productMap.get(exchange + ":" + contractCode);
        if (tosProduct != null) {
            String product = SymbolUtil.dropNamespace(tosProduct);
            String namespace = SymbolUtil.getNamespace(tosProduct);
            futuresSymbol = SymbolUtil.appendNamespace("/" + product + getContractStringDate(expiryDate), namespace);
        }

        return futuresSymbol;
    }

    /**
     * Returns null for any code other than F, P or C.
     */
    private static MarginableInstrumentType parseMarginableInstrumentType(String code) {
        if ("F".equals(code)) {
            return MarginableInstrumentType.FUTURE;
        } else if ("P".equals(code)) {
            return MarginableInstrumentType.PUT;
        } else if ("C".equals(code)) {
            return MarginableInstrumentType.CALL;
        } else {
            return null;
        }
    }
}
