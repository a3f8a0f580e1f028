/*
 * Reads a fixed-width SPAN text file in two passes to produce futures and futures-option
 * settlement prices keyed by futures symbol, and separately turns single records passed to
 * parseLine into combined-commodity risk parameters. The first pass (PreparationStrategy) checks
 * the header and loads price conversion parameters from P records and product-to-underlying links
 * from B records. The second pass (ConstructionStrategy) reads "82" risk array records, resolves
 * each product through productMap or its underlying chain, and decodes prices with the stored
 * parameters. Exclusion lists either remove matched commodities or, for a SPAN 2 file, become the
 * only commodities kept. Records that need a currency conversion rate are skipped unless a T
 * record for that currency was parsed first.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.logging.Logging;
import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.kit.span.data.CombinedCommodityRecord;
import com.fenvetro.margining.kit.span.data.SettlementPriceParameters;
import com.fenvetro.margining.kit.span.splitallocation.ICESpanSplitAllocationParameters;
import com.fenvetro.tos.util.SanitizeUtil;
import com.fenvetro.tos.util.SymbolUtil;
import com.fenvetro.util.MathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Parses SPAN text files supplied by CME and generates the structures
 * used internally for SPAN calculations.
 */
public final class CMESpanParser extends SpanParserBase {

    private static final Logging log = Logging.getLogging(CMESpanParser.class);

    /**
     * The record type is the first two characters of a line, so single-letter types are padded
     * with a space to compare equal to substring(0, 2).
     */
    private static final String TYPE_HEADER = "0 ";
    private static final String TYPE_COMBINED_COMMODITY_DEFINITION = "2 ";
    private static final String TYPE_INTRA_SPREAD_CHARGE_PARAMS = "3 ";
    private static final String TYPE_DELIVERY_CHARGE_PARAMS = "4 ";
    private static final String TYPE_RISK_ARRAYS2 = "82";
    private static final String TYPE_ARRAYS_CALC_PARAMS = "B ";
    private static final String TYPE_TIER_TIER_INTRA_SPREADS = "C ";
    private static final String TYPE_CURRENCY_CONVERSION_RATES = "T ";
    private static final String TYPE_PRICE_CONVERSION_PARAMETERS = "P ";
    private static final String TYPE_SERIES_INTRACOMMODITY_SPREADS = "E ";
    /**
     * One character at position 163 or 164 of a B record; this value selects percentage quotation
     * and anything else means absolute.
     */
    private static final String SCAN_RANGE_QUOTATION_METHOD = "P";
    private static final String FUTURES_TYPE = "FUT";
    private static final String FUTURES_OPTION_TYPE = "OOF";
    /**
     * Finds the shortest run that starts with a non-slash character and stops just before a colon,
     * so "/ES:XCME" yields "ES"; an exclusion with no colon produces no match and is dropped.
     */
    private static final Pattern EXCLUSION_PATTERN = Pattern.compile("[^/].+?(?=:)");

    /**
     * When true, exclusion lists act as lists of commodities to keep; when false, they list
     * commodities to remove.
     */
    private boolean isSpan2File;

    /**
     * Keyed "CCC/USD" from T records and read by getConvRate; a missing entry makes dependent
     * records be skipped.
     */
    private final Map<String, Double> currencyConversionRates = new HashMap<>();
    /**
     * Keyed by futures symbol without the leading slash, with any namespace appended; one list
     * holds the futures price and every option price that shares that futures.
     */
    private final Map<String, List<FuturesSpanPrice>> futuresSettlementPrices = new HashMap<>();
    /**
     * Keyed "EXCH:PRODUCT" with trimmed fields; futures (FUT) parameters go here and option (OOF)
     * parameters into the next map.
     */
    private final Map<String, SettlementPriceParameters> settlementPriceParameters = new HashMap<>();
    private final Map<String, SettlementPriceParameters> optionsSettlementPriceParameters = new HashMap<>();
    /**
     * Filled during the preparation pass from B records and used by getTosProductWithNameSpace
     * when a product has no direct mapping.
     */
    private final Map<String, String> exchangeProductToUnderlyingMap = new HashMap<>();
    /**
     * Groups option prices by futures, contract month and strike so that options from different
     * products on the same futures and strike can be detected.
     */
    private static final Function<FuturesOptionSpanPrice, String> OPTION_CLASSIFIER =
            price -> price.getFutures() + " " + price.getContractMonth() + " " + price.getStrike();

    public CMESpanParser(Map<String, String> productMap, List<String> exclusions, boolean isSpan2File) {
        super(productMap, exclusions);
        this.isSpan2File = isSpan2File;
    }

    /**
     * Parse futures prices from exchange file to compute spans accordingly.
     *
     * @param fileToBeParsed File containing raw data from the exchange with SPAN price data.
     * @return Map from futures symbol to futures span prices.
     */
    @Override
    public Map<String, List<FuturesSpanPrice>> parseFuturesPrices(File fileToBeParsed) throws IOException {
        preparationPhase(fileToBeParsed); // Need exchange product -> commodity mapping loaded before Risk Arrays parsing
        spanPriceConstructionPhase(fileToBeParsed);
        // This overload applies no exclusions; only the String overload filters the result.
        return buildFuturesPrices();
    }

    /**
     * Parse futures prices from exchange file to compute spans accordingly.
     *
     * @param fileToBeParsed File containing raw data from the exchange with SPAN price data.
     * @return Map from futures symbol to futures span prices.
     */
    @Override
    public Map<String, List<FuturesSpanPrice>> parseFuturesPrices(String fileToBeParsed, List<String> exclusions)
            throws IOException {
        // The path string is validated through SanitizeUtil before any file is opened.
        File file = SanitizeUtil.ensureSafeFilePath(fileToBeParsed).toFile();
        preparationPhase(file); // Need exchange product -> commodity mapping loaded before Risk Arrays parsing
        spanPriceConstructionPhase(file);

        Map<String, List<FuturesSpanPrice>> futuresPrices = buildFuturesPrices();
        return applyExclusions(futuresPrices, exclusions);
    }

    private Map<String, List<FuturesSpanPrice>> applyExclusions(Map<String, List<FuturesSpanPrice>> futuresPrices, List<String> exclusions) {
        // An empty keep-list for a SPAN 2 file means nothing is kept, so an empty map is returned.
        if (exclusions.isEmpty() && isSpan2File) {
            return new HashMap<>();
        } else if (exclusions.isEmpty()) {
            return futuresPrices;
        }
        // Reduces "/SYM:EXCH" style exclusions to bare symbols so they can be compared with
        // substrings of the slash-prefixed keys.
        List<String> symbolOnlyCommodities = filterExclusionsToCommodities(exclusions);
        List<String> filteredKeys = new ArrayList<>();

        // Files can include different numbers of chars: find keys based on deepest position of chars in commodity
        Stream.of(
            getFilteredKeys(futuresPrices, symbolOnlyCommodities, 2),
            getFilteredKeys(futuresPrices, symbolOnlyCommodities, 3),
            getFilteredKeys(futuresPrices, symbolOnlyCommodities, 4)
        ).forEach(filteredKeys::addAll);

        // Outside SPAN 2 the matched keys are removed from the given map in place, and that same
        // map object is returned.
        if (!isSpan2File) {
            log.info("Not a SPAN 2 file - filtering above identified commodities");
            filteredKeys.forEach(futuresPrices.keySet()::remove);
            return futuresPrices;
        }
        log.info("SPAN 2 file - adding on identified commodities above");
        Map<String, List<FuturesSpanPrice>> newFuturesPrices = new HashMap<>();
        // For SPAN 2 only matched keys are copied into a new map; a key found at more than one
        // symbol length is simply put twice with the same value.
        for (String key : filteredKeys) {
            if (null != futuresPrices.get(key)) {
                newFuturesPrices.put(key, futuresPrices.get(key));
            }
        }
        return newFuturesPrices;
    }

    /**
     * Compares characters 1 up to lastIndex of each key, skipping the leading slash, so for
     * "/ESH4" the lengths 2, 3 and 4 test "E", "ES" and "ESH". Each key must be at least lastIndex
     * characters long for substring to succeed.
     */
    @NotNull
    private static List<String> getFilteredKeys(Map<String, List<FuturesSpanPrice>> futuresPrices, List<String> symbolOnlyCommodities, int lastIndex) {
        List<String> keys = new ArrayList<>();
        for (String key : futuresPrices.keySet()) {
            if (symbolOnlyCommodities.contains(key.substring(1, lastIndex))) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Base class which defines a parsing strategy for futures & commodity spans
     */
    abstract static class ParserStrategy {
        /**
         * Parses a single line from the file containing newline separated spans.
         * @param line single line from the file containing newline separated spans
         */
        abstract void parse(String line);
    }

    /**
     * Parser strategy which is used in the preparation phase of the CME futures spans parsing
     */
    class PreparationStrategy extends ParserStrategy {
        /**
         * Handles only header, P and B records; every other type is ignored in this pass.
         */
        @Override
        void parse(String line) {
            // A RuntimeException prints the offending line and is rethrown, which stops
            // processFile and aborts the whole pass.
            try {
                String type = line.substring(0, 2);
                if (TYPE_HEADER.equals(type)) {
                    // The header must carry "U2" at positions 35 to 37, otherwise the file is
                    // rejected.
                    if (!"U2".equals(line.substring(35, 37))) {
                        throw new IllegalStateException("Bad file format.");
                    }
                } else if (TYPE_PRICE_CONVERSION_PARAMETERS.equals(type)) {
                    parsePriceConversionParameters(line);
                } else {
                    if (TYPE_ARRAYS_CALC_PARAMS.equals(type)) {
                        parseArrayCalculationParameters(line);
                    }
                }
            } catch (RuntimeException e) {
                System.err.println("Cannot parse line '" + line + "'");
                throw e;
            }
        }
    }

    /**
     * Parser strategy used while constructing the futures and commodity spans
     */
    class ConstructionStrategy extends ParserStrategy {
        /**
         * Runs after the preparation pass, so P parameters and underlying links are already loaded
         * when "82" records are decoded.
         */
        @Override
        void parse(String line) {
            try {
                String type = line.substring(0, 2);
                if (TYPE_RISK_ARRAYS2.equals(type)) {
                    parseRiskArrays2(line);
                }
            } catch (RuntimeException e) {
                System.err.println("Cannot parse line '" + line + "'");
                throw e;
            }
        }
    }

    /**
     * Delegates to a parser strategy to parse a file line by line
     *
     * @param fileToBeParsed used to create reader
     * @param strategy specifies how to parse the file
     * @throws IOException if there is an issue with the reading the file from the passed IO stream
     */
    private static void processFile(File fileToBeParsed, ParserStrategy strategy) throws IOException {
        // Streams the file one line at a time into the strategy; nothing is buffered beyond the
        // current line.
        String line;
        FileReader reader = new FileReader(fileToBeParsed);
        BufferedReader br = new BufferedReader(reader);
        try {
            while ((line = br.readLine()) != null) {
                // Lines shorter than two characters are skipped so the strategies can always take
                // substring(0, 2) for the record type.
                if (line.length() < 2) {
                    continue;
                }
                strategy.parse(line);
            }
        } finally {
            // The finally block closes both readers even when a strategy throws.
            br.close();
            reader.close();
        }
    }

    /**
     * Reads the supplied input file and creates futures span prices from its risk array records.
     *
     * @param fileToBeParsed CME SPAN input file
     * @throws IOException if there is an issue with the reading the file from the passed IO stream
     */
    private void spanPriceConstructionPhase(File fileToBeParsed) throws IOException {
        // Must follow preparationPhase; without the P parameters every FUT or OOF record of a
        // mapped product throws "Missing price parameters".
        processFile(fileToBeParsed, new ConstructionStrategy());
    }

    private void preparationPhase(File fileToBeParsed) throws IOException {
        // Clears the price maps so parsing again with the same instance starts fresh;
        // exchangeProductToUnderlyingMap and currencyConversionRates are not cleared here.
        futuresSettlementPrices.clear();
        settlementPriceParameters.clear();
        optionsSettlementPriceParameters.clear();
        processFile(fileToBeParsed, new PreparationStrategy());
    }

    private void parsePriceConversionParameters(String line) {
        // The product type sits at positions 15 to 18; only FUT and OOF records are stored.
        String type = line.substring(15, 18);
        if (FUTURES_TYPE.equalsIgnoreCase(type) || FUTURES_OPTION_TYPE.equalsIgnoreCase(type)) {
            // Builds the same "EXCH:PRODUCT" key that parseRiskArrays2 later uses to look these
            // parameters up.
            String productEx = line.substring(2, 5).trim() + ":" + line.substring(5, 15).trim();
            SettlementPriceParameters parameters = new SettlementPriceParameters();
            parameters.alignment = line.substring(39, 40);
            parameters.decimalLocation = Integer.parseInt(line.substring(33, 36).trim());
            String text = line.substring(41, 55).trim();
            // The conversion factor has seven integer and seven fraction digits joined by an
            // inserted point, so "0000050" and "0000000" give 50.0; a blank field gives 0, which
            // calculateCabinetPrice treats as no cabinet price.
            parameters.cvf = !text.isEmpty() ? Double.parseDouble(line.substring(41, 48) + "." + line.substring(48, 55)) : 0;
            text = line.substring(55, 63).trim();
            // The cabinet value has six integer and two fraction digits, so "00000125" reads as
            // "000001.25", which is 1.25.
            parameters.cab = !text.isEmpty() ? Double.parseDouble(line.substring(55, 61) + "." + line.substring(61, 63)) : 0;
            if (FUTURES_TYPE.equalsIgnoreCase(type)) {
                settlementPriceParameters.put(productEx, parameters);
            } else { // FUTURES_OPTION_TYPE
                // Option-only fields feed parseStrikePrice: strike alignment, strike decimal
                // location, and a long name of up to 35 characters clamped to the line length.
                parameters.strikeAlignment = line.substring(40, 41);
                parameters.strikeDecimalLocation = Integer.parseInt(line.substring(36, 39).trim());
                parameters.productLongName = line.substring(79, Math.min(114, line.length()));
                optionsSettlementPriceParameters.put(productEx, parameters);
            }
        }
    }

    private void parseArrayCalculationParameters(String line) {
        String exchange = line.substring(2, 5).trim();
        String product = line.substring(5, 15).trim();
        String productEx = exchange + ":" + product;
        // Lines of 99 characters or fewer have no underlying field, giving an empty string that
        // passes the next check only if the exchange's list contains "".
        String underlying = line.length() <= 99 ? "" : line.substring(99, Math.min(109, line.length())).trim();
        // Only underlyings listed for the exchange in exchangeTradability are recorded; other B
        // records leave no mapping.
        if (checkExchangeTradability(exchange, underlying)) {
            exchangeProductToUnderlyingMap.put(productEx, underlying);
        }
    }

    private boolean checkExchangeTradability(String exchange, String underlying) {
        // An exchange absent from exchangeTradability yields false rather than an exception.
        List<String> list = exchangeTradability.get(exchange);
        return list != null && list.contains(underlying);
    }

    @Override
    public void parseLine(String line) {
        // Dispatches one record by type; lines under two characters and unknown types are ignored.
        // Records that scale by currency need their T record dispatched earlier, and B records
        // need the commodity and its combined commodity already registered.
        if (line.length() > 1) {
            String type = line.substring(0, 2);
            // A bad header throws here as in the preparation pass, but a good header falls through
            // and is not parsed further.
            if (TYPE_HEADER.equals(type) && !"U2".equals(line.substring(35, 37))) {
                throw new IllegalStateException("Bad file format.");
            } else if (TYPE_COMBINED_COMMODITY_DEFINITION.equals(type)) {
                parseCombinedCommodityDefinition(line);
            } else if (TYPE_INTRA_SPREAD_CHARGE_PARAMS.equals(type)) {
                parseIntraSpreadChargeParameters(line);
            } else if (TYPE_DELIVERY_CHARGE_PARAMS.equals(type)) {
                parseDeliveryChargeParameters(line);
            } else if (TYPE_ARRAYS_CALC_PARAMS.equals(type)) {
                parseRiskArrayCalculationParameters(line);
            } else if (TYPE_TIER_TIER_INTRA_SPREADS.equals(type)) {
                parseTierTierIntraSpreads(line);
            } else if (TYPE_SERIES_INTRACOMMODITY_SPREADS.equals(type)) {
                parseSeriesToSeriesIntraSpreads(line);
            } else if (TYPE_CURRENCY_CONVERSION_RATES.equals(type)) {
                parseCurrencyConversionRates(line);
            }
        }
    }

    @Override
    protected SpanParameters buildSpanParameters(List<String> exclusions) throws ParseException, IOException {
        // The base parameters are always built first, even when the result is then replaced by
        // empty maps.
        SpanParameters parameters = super.buildSpanParameters(exclusions);
        // As with prices, an empty keep-list for a SPAN 2 file yields parameters with empty maps
        // and empty split allocation data.
        if (exclusions.isEmpty() && isSpan2File) {
            return new SpanParameters(new HashMap<>(), new HashMap<>(), new ICESpanSplitAllocationParameters(new ArrayList<>()));
        } else if (!exclusions.isEmpty()) {
            Map<String, RiskArrayParameters> riskArrayParameters = parameters.getAllRiskArrayParameters();
            Map<String, CombinedCommodity> combinedCommodities = parameters.getCombinedCommodities();
            List<String> filteredKeys = new ArrayList<>();

            // Each exclusion is matched against every combined commodity's product list, so a
            // combined commodity matched by several exclusions is added to filteredKeys more than
            // once; map puts and removes make that harmless.
            for (String exclusion : exclusions) {
                log.info("Considering commodity exclusion " + exclusion);
                for (Map.Entry<String, CombinedCommodity> combinedCommodity : combinedCommodities.entrySet()) {
                    if (combinedCommodity.getValue().getProducts().contains(exclusion)) {
                        filteredKeys.add(combinedCommodity.getKey());
                        log.info("Matched commodity exclusion " + combinedCommodity.getKey() + " to file");
                    }
                }
            }

            // For SPAN 2 the exclusion strings themselves are the risk array keys to keep, while
            // combined commodities are kept by the keys matched above.
            if (isSpan2File) {
                log.info("SPAN 2 file - adding on identified commodities above");
                Map<String, RiskArrayParameters> newRiskArrayParameters = new HashMap<>();
                Map<String, CombinedCommodity> newCombinedCommodities = new HashMap<>();
                for (String commodity : exclusions) {
                    if (null != riskArrayParameters.get(commodity)) {
                        newRiskArrayParameters.put(commodity, riskArrayParameters.get(commodity));
                    }
                }
                for (String commodity : filteredKeys) {
                    if (null != combinedCommodities.get(commodity)) {
                        newCombinedCommodities.put(commodity, combinedCommodities.get(commodity));
                    }
                }
                return new SpanParameters(newRiskArrayParameters, newCombinedCommodities);

            } else {
                log.info("Not a SPAN 2 file - filtering above identified commodities");
                // Removes through the key sets of the maps returned by parameters, then returns
                // that same parameters object.
                exclusions.forEach(riskArrayParameters.keySet()::remove);
                filteredKeys.forEach(combinedCommodities.keySet()::remove);
            }
        }
        return parameters;
    }

    /**
     * Applies EXCLUSION_PATTERN to each entry, so "/ZN:XCBT" becomes "ZN"; entries with no match
     * are left out of the result.
     */
    private static List<String> filterExclusionsToCommodities(List<String> exclusions) {
        List<String> symbolOnlyCommodities = new ArrayList<>();
        for (String commodity : exclusions) {
            log.info("Considering commodity exclusion " + commodity);
            Matcher matcher = EXCLUSION_PATTERN.matcher(commodity);
            if (matcher.find()) {
                symbolOnlyCommodities.add(matcher.group(0));
                log.info("Matched commodity exclusion " + matcher.group(0) + " to file");
            }
        }
        return symbolOnlyCommodities;
    }

    /**
     * Handles E records. Consecutive records with the same priority add legs to the same spread,
     * while a new priority opens a new spread. The spread is created and its priority set before
     * the conversion rate check, so a missing rate leaves that spread without a charge rate or
     * legs.
     */
    private void parseSeriesToSeriesIntraSpreads(String line) {
        CombinedCommodityRecord cc = getOrCreateCombinedCommodityRecord(line.substring(2, 8).trim());
        int priority = Integer.valueOf(line.substring(8, 13));
        int lastPriority = cc.intracommoditySpreadCharges.isEmpty() ? -1
            : cc.intracommoditySpreadCharges.get(cc.intracommoditySpreadCharges.size() - 1).priority;
        if (priority != lastPriority) {
            cc.intracommoditySpreadCharges.add(new CombinedCommodityRecord.IntracommodityChargeSpread());
        }
        CombinedCommodityRecord.IntracommodityChargeSpread s = cc.intracommoditySpreadCharges.get(cc.intracommoditySpreadCharges.size() - 1);
        s.priority = priority;
        Double convRate = getConvRate(cc);
        if (convRate == null) {
            System.out.println("No conversion rate found for " + cc.currency);
            return;
        }
        // The charge rate at positions 13 to 20 is scaled by the combined commodity's risk
        // exponent and its USD conversion rate.
        s.chargeRate = Double.valueOf(line.substring(13, 20)) * cc.riskExponent * convRate;
        // Up to four legs, each 14 characters wide from position 20; for the second leg the month
        // sits at 34 to 38, the delta at 41 to 43 and the side at 47. Reading stops at the line
        // end or at a blank month.
        for (int i = 0; i < 4; i++) {
            int offset = 14 * i;
            if (line.length() <= 20 + offset) {
                break;
            }
            CombinedCommodityRecord.IntracommodityChargeLeg leg = new CombinedCommodityRecord.IntracommodityChargeLeg();
            String contractMonth = line.substring(20 + offset, 24 + offset);
            if (contractMonth.trim().isEmpty()) {
                break;
            }
            // The four-character month is prefixed with "01" to form the six-character string that
            // getContractStringDate takes.
            leg.contractSymbol = getContractStringDate("01" + contractMonth);
            leg.delta = Integer.valueOf(line.substring(27 + offset, 29 + offset));
            // 'A' marks one side as +1; any other character counts as -1.
            leg.side = line.charAt(33 + offset) == 'A' ? 1 : -1;
            s.legs.add(leg);
        }
    }

    /**
     * A null or USD currency needs no conversion and gives 1.0; any other currency is looked up as
     * "CCC/USD" and is null when no T record supplied it.
     */
    private Double getConvRate(CombinedCommodityRecord cc) {
        return cc.currency == null || "USD".equals(cc.currency) ? Double.valueOf(1.0)
            : currencyConversionRates.get(cc.currency + "/USD");
    }


    /**
     * Option prices are pooled across all futures and grouped by OPTION_CLASSIFIER. A call and a
     * put of one product on the same futures, month and strike make a group of two and are left
     * alone, but a third price from another product makes the group larger than two and flags all
     * of them for matching by option root.
     */
    private Map<String, List<FuturesSpanPrice>> buildFuturesPrices() {
        Map<String, List<FuturesOptionSpanPrice>> keysToMatchedPrices = futuresSettlementPrices.values().stream()
            .flatMap(Collection::stream)
            .filter(FuturesOptionSpanPrice.class::isInstance)
            .map(FuturesOptionSpanPrice.class::cast)
            .collect(Collectors.groupingBy(OPTION_CLASSIFIER));

        keysToMatchedPrices.values().stream()
            .filter(list -> list.size() > 2)
            .flatMap(Collection::stream)
            .forEach(price -> price.setRequiresMatchingByOptionRoot(true));

        // The returned map has a new key set with a "/" prefix; futuresSettlementPrices itself
        // keeps its unprefixed keys.
        return futuresSettlementPrices.entrySet().stream()
            .collect(Collectors.toMap(e -> "/" + e.getKey(), Map.Entry::getValue));
    }

    /**
     * Reads the pair from positions 2 to 5 and 6 to 9, then the rate as a four-digit integer part
     * plus a six-digit fraction over one million, so "0001" and "085000" give 1.085.
     */
    private void parseCurrencyConversionRates(String line) {
        String currencyPair = line.substring(2, 5) + "/" + line.substring(6, 9);
        double rate = Integer.parseInt(line.substring(10, 14)) + Integer.parseInt(line.substring(14, 20)) / 1000000.;
        currencyConversionRates.put(currencyPair, rate);
    }

    /**
     * Handles "82" records whose type at positions 25 to 28 is FUT or OOF. It maps the exchange
     * product to an internal product, builds the futures symbol, decodes the settlement price and
     * stores one FuturesSpanPrice per record under that symbol.
     */
    private void parseRiskArrays2(String line) {
        String type = line.substring(25, 28).trim();
        if (FUTURES_TYPE.equalsIgnoreCase(type) || FUTURES_OPTION_TYPE.equalsIgnoreCase(type)) {
            String exchange = line.substring(2, 5).trim();
            String product = line.substring(5, 15).trim();
            String productEx = exchange + ":" + product;

            String tosProduct = getTosProductWithNameSpace(exchange, product);
            String tosNamespace = "";
            // Products with neither a direct mapping nor a mapped underlying are skipped without
            // any message.
            if (tosProduct == null) {
                return;
            }
            // A namespaced product is split so the namespace can be appended after the contract
            // day instead of sitting before it.
            int index = tosProduct.indexOf(':');
            if (index != -1) {
                tosNamespace = SymbolUtil.getNamespace(tosProduct);
                tosProduct = SymbolUtil.dropNamespace(tosProduct, tosNamespace);
            }
            String contractString = line.substring(29, 35);
            String contractDay = getContractStringDate(contractString);
            SettlementPriceParameters priceParameters = FUTURES_TYPE.equalsIgnoreCase(type)
                ? settlementPriceParameters.get(productEx) : optionsSettlementPriceParameters.get(productEx);
            // A mapped product without its P record throws, and ConstructionStrategy rethrows it,
            // so the whole pass stops.
            if (priceParameters == null) {
                throw new IllegalStateException("Missing price parameters(Record P).");
            }
            // The settlement price field is seven characters at positions 110 to 117.
            String sPrice = line.substring(110, 117).trim();

            // 9999999 and 0000000 mean no exchange price, so the cabinet price is used
            double price = "9999999".equals(sPrice) || "0000000".equals(sPrice)
                ? calculateCabinetPrice(priceParameters)
                : multiplyTreasuresPrice(tosProduct, parsePrice(sPrice, priceParameters, exchange));
            // Futures records get a plain price object, while option records get one that also
            // carries option type, month, strike and week.
            FuturesSpanPrice spanPrice = null;
            if (FUTURES_TYPE.equalsIgnoreCase(type)) {
                spanPrice = new FuturesSpanPrice();
            }
            if (FUTURES_OPTION_TYPE.equalsIgnoreCase(type)) {
                // parseFuturesOptionRecord returns null when the option's contract month cannot be
                // parsed, and such records store nothing.
                spanPrice = parseFuturesOptionRecord(tosProduct, line, priceParameters);
                if (spanPrice != null) {
                    ((FuturesOptionSpanPrice) spanPrice).setExchangeProductSymbol(exchange + ":" + product);
                }
            }
            if (spanPrice != null) {
                // The map key has no leading slash, while the futures field set on the price below
                // does.
                String futuresSymbolWithNamespace = tosProduct + contractDay;
                if (!tosNamespace.isEmpty()) {
                    futuresSymbolWithNamespace = futuresSymbolWithNamespace + tosNamespace;
                }
                spanPrice.setFutures("/" + futuresSymbolWithNamespace);
                spanPrice.setPrice(price);
                spanPrice.setPriceConverted(isPriceConvertedToTicks(priceParameters, exchange));
                putFuturesSpanPrice(futuresSymbolWithNamespace, spanPrice);
            }
        }
    }

    /**
     * Only CBT prices get special handling, chosen by alignment: C means 32nds, K means 64ths (CBT
     * Treasury futures with decimal location 3 use the C-style half-tick path with 64), and "0" or
     * blank means quarter-tick rounding of the shifted whole number. Every other case divides by
     * 10 to the decimal location, so "0012345" with location 2 gives 123.45 before rounding.
     */
    private static double parsePrice(String sPrice, SettlementPriceParameters parameters, String exchange) {
        if ("CBT".equalsIgnoreCase(exchange)) {
            if ("C".equalsIgnoreCase(parameters.alignment)) {
                return calculatePriceForC(sPrice, parameters.decimalLocation, 32.0);
            } else if ("K".equalsIgnoreCase(parameters.alignment)) {
                if (isSettlementForCbtTreasury(parameters)) {
                    return calculatePriceForC(sPrice, parameters.decimalLocation, 64.0);
                }
                return calculatePriceForK(sPrice, parameters.decimalLocation, 64.0);
            } else if ("0".equalsIgnoreCase(parameters.alignment) || parameters.alignment.isEmpty()) {
                return getQuarterTickRoundedDecimalPart(sPrice, Double.valueOf(sPrice), parameters.decimalLocation);
            }
        }
        return MathUtil.roundDecimal(Double.valueOf(sPrice) / Math.pow(10, parameters.decimalLocation));
    }

    private static boolean isSettlementForCbtTreasury(SettlementPriceParameters parameters) {
        return parameters.decimalLocation == 3; // 3 is for CBT Treasury Futures price
    }

    // CBT fractional prices: the numerator's last digit is rounded to a half tick
    private static double calculatePriceForC(String sPrice, int decimalLength, double divider) {
        double integer = Double.valueOf(sPrice.substring(0, sPrice.length() - decimalLength));
        double decimal = Double.valueOf(sPrice.substring(sPrice.length() - decimalLength));

        decimal = getHalfTickRoundedDecimalPart(sPrice, decimal, 1);
        return integer + decimal / divider;
    }

    /**
     * Treats the last decimalLength digits as a numerator whose final digit is a tenth, so
     * "110215" with length 3 gives 110 plus 21.5/64 before rounding. The separator comes from the
     * default locale so the default-locale NumberFormat parses it back.
     */
    private static double calculatePriceForK(String sPrice, int decimalLength, double divider) {
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();

        char sep = symbols.getDecimalSeparator();
        NumberFormat nf = NumberFormat.getInstance();

        int intPart = Integer.valueOf(sPrice.substring(0, sPrice.length() - decimalLength));
        String number = sPrice.substring(sPrice.length() - decimalLength, sPrice.length() - 1) + sep + sPrice.substring(sPrice.length() - 1);
        double data;
        try {
            data = nf.parse(number).doubleValue();
        } catch (ParseException e) {
            System.err.println("Can't parse number [" + number + "]");
            throw new IllegalArgumentException("Can't parse number [" + number + "]");
        }
        data = MathUtil.roundDecimal(intPart + MathUtil.roundDecimal(data / divider));
        return data;
    }

    /**
     * Looks up the direct productMap entry first; otherwise it follows the underlying link and
     * repeats the lookup on the same exchange, returning null as soon as a product has neither.
     */
    private String getTosProductWithNameSpace(String exchange, String product) {
        String productEx = exchange + ":" + product;
        String tosProductEx = productMap.get(productEx);
        if (tosProductEx == null) {
            String underlying = exchangeProductToUnderlyingMap.get(productEx);
            if (underlying == null) {
                return null;
            }
            tosProductEx = getTosProductWithNameSpace(exchange, underlying);
        }
        return tosProductEx;
    }

    private void putFuturesSpanPrice(String futures, FuturesSpanPrice spanPrice) {
        List<FuturesSpanPrice> futuresPriceList = futuresSettlementPrices.computeIfAbsent(futures, k -> new ArrayList<>());
        futuresPriceList.add(spanPrice);
    }

    /**
     * The option type at position 28 is "P" for a put and anything else for a call. The contract
     * month at 38 to 44 is parsed with MONTH_FORMAT and shifted by 12 * 3600 * 1000 ms, which is
     * twelve hours. The strike is at 47 to 54 and the week at 44 to 46.
     */
    private static FuturesSpanPrice parseFuturesOptionRecord(String product, String line, SettlementPriceParameters priceParameters) {
        String optionType = line.substring(28, 29).trim();
        FuturesOptionSpanPrice spanPrice = new FuturesOptionSpanPrice();
        spanPrice.setOptionType("P".equalsIgnoreCase(optionType) ? MarginableInstrumentType.PUT : MarginableInstrumentType.CALL);
        try {
            spanPrice.setContractMonth(MONTH_FORMAT.parse(line.substring(38, 44)).getTime() + 12 * 3600 * 1000L);
        } catch (ParseException e) {
            // An unparseable month returns null instead of throwing, and parseRiskArrays2 then
            // drops the record.
            return null;
        }
        String strike = line.substring(47, 54);
        spanPrice.setStrike(multiplyTreasuresPrice(product, parseStrikePrice(strike, priceParameters)));
        spanPrice.setWeek(line.substring(44, 46));
        return spanPrice;
    }

    /**
     * The strike rule is chosen by an uppercase match on the product long name, then by the CBT
     * Treasury option test, and otherwise by dividing by 10 to the strike decimal location. For a
     * Treasury strike "0001232", the integer part is 123 and the last digit 2 becomes "0.2" plus
     * "5", so the strike is 123.25.
     */
    private static double parseStrikePrice(String sPrice, SettlementPriceParameters parameters) {
        if (parameters.productLongName.toUpperCase().contains("EURODOLLAR OPTION")) {
            return getHalfTickRoundedDecimalPart(sPrice, Double.valueOf(sPrice), parameters.strikeDecimalLocation);
        } else if (parameters.productLongName.toUpperCase().contains("MEXICAN PESO OPTION")) {
            return getQuarterTickRoundedDecimalPart(sPrice, Double.valueOf(sPrice), parameters.strikeDecimalLocation);
        } else if (isStrikeForCbtTreasuryOption(parameters)) {
            int decimalLocation = 1;
            double intPart = Double.valueOf(sPrice.substring(0, sPrice.length() - decimalLocation));
            double decPart = Double.valueOf(sPrice.substring(sPrice.length() - decimalLocation));
            // numerator is rounded to quarter ticks
            decPart = getQuarterTickRoundedDecimalPart(sPrice, decPart, 1);
            return MathUtil.roundDecimal(intPart + decPart);
        }
        return MathUtil.roundDecimal(Double.valueOf(sPrice) / Math.pow(10, parameters.strikeDecimalLocation));
    }

    private static boolean isStrikeForCbtTreasuryOption(SettlementPriceParameters parameters) {
        // Applies only to K-aligned products with a strike decimal location of 1 or 2.
        return "K".equalsIgnoreCase(parameters.alignment)
            && (parameters.strikeDecimalLocation == 1 || parameters.strikeDecimalLocation == 2);
    }

    /**
     * Divides the decimal by 10 to digitsShift, rounds it, and appends "5" to its string form when
     * the price's last digit is 2 or 7, so a digit of 2 or 7 becomes half of the next place. A
     * shift of zero gives 0.
     */
    private static double getHalfTickRoundedDecimalPart(String sPrice, double decimal, int digitsShift) {
        if (digitsShift == 0) {
            return 0;
        }
        String data = Double.toString(MathUtil.roundDecimal(decimal / Math.pow(10, digitsShift)));
        switch (sPrice.charAt(sPrice.length() - 1)) {
            case '2':
            case '7':
                data = data + "5";
                break;
            default:
                break;
        }
        return MathUtil.roundDecimal(Double.valueOf(data));
    }

    /**
     * Works the same way with quarter ticks: last digit 1 or 6 appends "25", 2 or 7 appends "5",
     * and 3 or 8 appends "75". With a shift of 1, the numerators 161, 162 and 163 become 16.125,
     * 16.25 and 16.375.
     */
    private static double getQuarterTickRoundedDecimalPart(String sPrice, double decimal, int digitsShift) {
        if (digitsShift == 0) {
            return 0;
        }
        String data = Double.toString(MathUtil.roundDecimal(decimal / Math.pow(10, digitsShift)));
        switch (sPrice.charAt(sPrice.length() - 1)) {
            case '1':
            case '6':
                data += "25";
                break;
            case '2':
            case '7':
                data += "5";
                break;
            case '3':
            case '8':
                data += "75";
                break;
            default:
                break;
        }
        return MathUtil.roundDecimal(Double.valueOf(data));
    }

    @Override
    protected long getEndDate(String endMonth, String endDay) throws ParseException {
        // An empty or non-positive day means the month's last day, reached by adding a month to
        // its first day and stepping back one day.
        if (endDay.isEmpty() || Integer.parseInt(endDay) <= 0) {
            // last day of the month
            CALENDAR.setTime(MONTH_FORMAT.parse(endMonth));
            CALENDAR.add(Calendar.MONTH, 1);
            CALENDAR.add(Calendar.DATE, -1);
        } else {
            CALENDAR.setTime(MONTH_DAY_FORMAT.parse(endMonth + endDay));
        }
        // After the extra day the result is midnight after the inclusive end day, so it works as
        // an exclusive upper bound.
        CALENDAR.add(Calendar.DATE, 1); // end day is inclusive
        return CALENDAR.getTimeInMillis();
    }

    private static double calculateCabinetPrice(SettlementPriceParameters parameters) {
        // Blank cabinet or conversion fields parse to 0, and then the price is 0 instead of a
        // division by zero.
        if (parameters.cab == 0d || parameters.cvf == 0d) {
            return 0;
        } else {
            return MathUtil.roundDecimal(parameters.cab / parameters.cvf);
        }
    }

    private static boolean isPriceConvertedToTicks(SettlementPriceParameters parameters, String exchange) {
        // Only CBT C and K alignments count as converted to ticks, the same cases that parsePrice
        // decodes as fractions.
        if ("CBT".equalsIgnoreCase(exchange)) {
            return "C".equalsIgnoreCase(parameters.alignment) || "K".equalsIgnoreCase(parameters.alignment);
        }
        return false;
    }


    /*
     * Up to 8 legs per line
     */
    private void parseTierTierIntraSpreads(String line) {

        // Handles C records with the same priority grouping as E records: the code is at positions
        // 2 to 8, the priority at 10 to 12 and the charge rate at 14 to 21. Legs are 7 characters
        // wide from position 23, so the third leg has its tier at 37 to 39, its delta at 39 to 41
        // and its side at 41. Reading stops at the line end or at a blank tier.
        CombinedCommodityRecord cc = getOrCreateCombinedCommodityRecord(line.substring(2, 8).trim());

        int priority = Integer.valueOf(line.substring(10, 12));
        int lastPriority = cc.chargeSpreads.isEmpty() ? -1 : cc.chargeSpreads.get(cc.chargeSpreads.size() - 1).priority;
        if (priority != lastPriority) {
            cc.chargeSpreads.add(new CombinedCommodityRecord.ChargeSpread());
        }
        CombinedCommodityRecord.ChargeSpread s = cc.chargeSpreads.get(cc.chargeSpreads.size() - 1);
        s.priority = priority;
        Double convRate = getConvRate(cc);
        if (convRate == null) {
            System.out.println("No conversion rate found for " + cc.currency);
            return;
        }
        s.chargeRate = Double.valueOf(line.substring(14, 21)) * cc.riskExponent * convRate;
        for (int i = 0; i < 8; i++) {
            int offset = 7 * i;
            CombinedCommodityRecord.ChargeLeg leg = new CombinedCommodityRecord.ChargeLeg();
            if (line.length() <= 23 + offset) {
                break;
            }
            String tier = line.substring(23 + offset, 25 + offset);
            if (tier.trim().isEmpty()) {
                break;
            }
            leg.tier = Integer.valueOf(tier);
            leg.delta = Double.valueOf(line.substring(25 + offset, 27 + offset));
            leg.side = line.charAt(27 + offset) == 'A' ? 1 : -1;

            s.legs.add(leg);
        }
    }

    private void parseRiskArrayCalculationParameters(String line) {

        // The key format matches the one used for commodity codes registered through addCommodity,
        // "EXCH:PRODUCT".
        String product = line.substring(2, 5).trim() + ":" + line.substring(5, 15).trim();
        CombinedCommodityRecord.Commodity c = codeToCommodity.get(product);
        // A B record whose product has no registered commodity or combined commodity, or whose
        // currency has no rate, is skipped with a message.
        if (c == null) {
            System.out.println("Unknown commodity in parseRiskArrayCalculationParameters: " + product);
            return;
        }
        CombinedCommodityRecord cc = commodityToCombinedCommodity.get(product);
        if (cc == null) {
            System.out.println("Unknown commodity in parseRiskArrayCalculationParameters: " + product);
            return;
        }
        Double convRate = getConvRate(cc);
        if (convRate == null) {
            System.out.println("No conversion rate found for " + cc.currency);
            return;
        }
        String contractDate = getContractStringDate(line.substring(18, 24));

        // the price scan always needs a conversion
        double priceRange = MathUtil.roundDecimal(Double.parseDouble(line.substring(52, 57)) * cc.riskExponent * convRate);
        ScanRangeQuotationMethod volatilityRangeQuotation = ScanRangeQuotationMethod.ABSOLUTE;
        ScanRangeQuotationMethod priceRangeQuotation = ScanRangeQuotationMethod.ABSOLUTE;

        // The quotation method characters are read only when the line reaches position 164;
        // shorter lines keep both ranges absolute.
        if (line.length() >= 165) {
            volatilityRangeQuotation = getQuotationMethod(line, 163);
            priceRangeQuotation = getQuotationMethod(line, 164);
        }
        if (priceRangeQuotation == ScanRangeQuotationMethod.PERCENTAGE) {
            priceRange /= 100.0;
        }
        c.addPriceRange(contractDate, priceRange, priceRangeQuotation);

        // signed power-of-ten exponent for the volatility scan range
        double volatilityExponent = line.length() < 150
            ? 1.
            : Math.pow(10., (line.startsWith("-", 150) ? -1 : 1) * Integer.valueOf(line.substring(148, 150)));

        // The volatility range is an eight-digit field at positions 44 to 52 with six implied
        // decimal places.
        double volatilityRange = Double.parseDouble(line.substring(44, 52)) / 1000000. * volatilityExponent;
        if (volatilityRangeQuotation == ScanRangeQuotationMethod.PERCENTAGE) {
            volatilityRange /= 100.0;
        }

        c.addVolatilityRange(contractDate, volatilityRange, volatilityRangeQuotation);

        // These three fields are overwritten by each B record for the commodity, so the last
        // record read wins. They have three, four and four implied decimal places.
        c.extremeMultiplier = Double.valueOf(line.substring(57, 62)) / 1000.;

        c.extremeCover = Double.valueOf(line.substring(62, 67)) / 10000.;

        c.deltaScaling = Double.valueOf(line.substring(85, 91)) / 10000.;
    }

    private static ScanRangeQuotationMethod getQuotationMethod(String line, int position) {
        return SCAN_RANGE_QUOTATION_METHOD.equals(line.substring(position, position + 1))
            ? ScanRangeQuotationMethod.PERCENTAGE : ScanRangeQuotationMethod.ABSOLUTE;
    }

    /**
     * Reads the month from position 4 onward; a blank string or month 00 throws before parsing,
     * and a parse failure also throws IllegalStateException.
     */
    private static Date getContractDate(String ccyyMM) {
        int monthIndex = !ccyyMM.trim().isEmpty() ? Integer.parseInt(ccyyMM.substring(4)) - 1 : -1;
        if (monthIndex < 0) {
            throw new IllegalStateException("Bad contract date: " + ccyyMM);
        }
        try {
            return DAY_YEAR_MONTH_FORMAT.parse(ccyyMM);
        } catch (ParseException ignored) {
            throw new IllegalStateException("Bad contract date: " + ccyyMM);
        }
    }

    private void parseDeliveryChargeParameters(String line) {
        // Handles "4" records. Only method code "10" reads the two delivery charge blocks,
        // starting at 12 and 34, with contract day and week codes at 56 and 58. Every record
        // overwrites the short option minimum and maintenance factor.
        CombinedCommodityRecord cc = getOrCreateCombinedCommodityRecord(line.substring(2, 8).trim());
        Double convRate = getConvRate(cc);
        if (convRate == null) {
            System.out.println("No conversion rate found for " + cc.currency);
            return;
        }
        cc.deliveryChargeMethodCode = line.substring(8, 10).trim(); // delivery charge method
        if (cc.deliveryChargeMethodCode.equals("10")) {
            addDeliveryCharge(line, cc, convRate, 12, 56);
            addDeliveryCharge(line, cc, convRate, 34, 58);
        }
        cc.shortOptionMinimum = Double.valueOf(line.substring(62, 69)) * cc.riskExponent * convRate;
        // The maintenance factor is a three-digit percentage, so "125" gives 1.25.
        cc.maintenanceFactor = Double.valueOf(line.substring(75, 78)) / 100.0;
    }

    /**
     * Fields are read relative to the block start: the month at +2 to +8, the charge rate at +8 to
     * +15 and the outright rate at +15 to +22, so the block at 12 has its month at 14 to 20. A
     * blank month adds nothing.
     */
    private void addDeliveryCharge(String line, CombinedCommodityRecord cc, Double convRate, int startOfDeliveryMth, int startContractDayWk) {
        String deliveryMonth = line.substring(startOfDeliveryMth + 2, startOfDeliveryMth + 8).trim();
        if (deliveryMonth.isEmpty()) {
            return;
        }

        CombinedCommodityRecord.DeliveryCharge deliveryCharge = new CombinedCommodityRecord.DeliveryCharge();
        deliveryCharge.deliveryMonth = deliveryMonth;
        deliveryCharge.deliveryMthChargeRate = Double.valueOf(line.substring(startOfDeliveryMth + 8, startOfDeliveryMth + 15)) * cc.riskExponent * convRate;
        deliveryCharge.deliveryMthChargeRateOutright = Double.valueOf(line.substring(startOfDeliveryMth + 15, startOfDeliveryMth + 22)) * cc.riskExponent * convRate;
        deliveryCharge.contractDayWkCode = line.substring(startContractDayWk, startContractDayWk + 2);
        cc.deliveryCharges.add(deliveryCharge);
    }

    private void parseIntraSpreadChargeParameters(String line) {
        // Handles "3" records. The method code and the maintenance ratio are set only while still
        // unset, so the first record for a combined commodity decides them.
        CombinedCommodityRecord cc = getOrCreateCombinedCommodityRecord(line.substring(2, 8).trim());
        if (cc.spreadChargeMethod == null) {
            cc.spreadChargeMethod = line.substring(8, 10);
        }
        if (Double.isNaN(cc.intermonthMaintenanceRatio)) {
            // The intermonth maintenance ratio defaults to 1.0 when the field is absent
            cc.intermonthMaintenanceRatio = line.length() >= 80 ? (Double.valueOf(line.substring(76, 80)) / 1000.0) : 1.0;
        }

        // Up to four tiers, each 14 characters wide from position 10: the tier number, then the
        // start month and end month of six characters each. The optional start and end days come
        // in 4-character pairs from position 80; for the second tier they are at 84 to 86 and 86
        // to 88. Reading stops at the line end or at a blank tier number.
        for (int i = 0; i < 4; i++) {
            int offset = 14 * i;
            int offset2 = 4 * i;
            if (line.length() <= 10 + offset) {
                break;
            }
            String number = line.substring(10 + offset, 12 + offset);
            if (number.trim().isEmpty()) {
                break;
            }
            String startDay = line.length() <= 80 + offset2 ? "" : line.substring(80 + offset2, 82 + offset2);
            String endDay = line.length() <= 82 + offset2 ? "" : line.substring(82 + offset2, 84 + offset2);
            addTier(cc, number, line.substring(12 + offset, 18 + offset), line.substring(18 + offset, 24 + offset), startDay, endDay);
        }
    }

    private void parseCombinedCommodityDefinition(String line) {

        // Handles "2" records keyed by the code at positions 6 to 12. The risk exponent, currency
        // and limit flag are set only while still at their initial values, so the first record
        // decides them.
        CombinedCommodityRecord cc = getOrCreateCombinedCommodityRecord(line.substring(6, 12).trim());
        if (cc.riskExponent == 1d) {
            // One digit at position 12 is a power of ten, so "2" gives 100; a digit of 0 leaves
            // the exponent at 1, and a later record can still set it.
            cc.riskExponent = Math.pow(10., Integer.valueOf(line.substring(12, 13)));
        }
        if (cc.currency == null) {
            cc.currency = line.substring(13, 16);
        }
        if (!cc.limitOptionValue) {
            cc.limitOptionValue = line.charAt(18) == 'Y';
        }

        String exchange = line.substring(2, 5).trim();
        // Up to six commodity codes, each 10 characters wide and 16 apart from position 22 (the
        // second at 38 to 48), are registered with the exchange prefix.
        for (int i = 0; i < 6; i++) {
            int offset = 16 * i;
            if (line.length() <= 22 + offset) {
                break;
            }
            String code = line.substring(22 + offset, 32 + offset);
            if (code.trim().isEmpty()) {
                break;
            }
            addCommodity(cc, exchange + ":" + code);
        }
    }

    /**
     * Creates and registers a record on first use of a code, so every record type naming the same
     * code updates one shared CombinedCommodityRecord.
     */
    private CombinedCommodityRecord getOrCreateCombinedCommodityRecord(String code) {
        CombinedCommodityRecord cc = codeToCombinedCommodity.get(code);
        if (cc == null) {
            codeToCombinedCommodity.put(code, cc = new CombinedCommodityRecord(code));
        }
        return cc;
    }
}
