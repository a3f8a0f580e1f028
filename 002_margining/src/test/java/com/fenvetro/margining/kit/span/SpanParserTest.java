/*
 * Parses SPAN parameter files from test resources: a CME pa2 file and ICE sp5 and sp6 files. Each
 * fixed-width field decoded into risk arrays, combined commodities, tiers, spread legs and
 * split-allocation records is checked against hand-worked values. Other tests feed inline text to
 * the CME and ICE parsers directly, check the exclusion list, and check error messages for bad
 * arguments, a bad header, an unparsable field and merging overlapping parameters. The constants
 * are epoch milliseconds used as tier bounds.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.kit.span.splitallocation.ICESpanSplitAllocationPosition;
import com.fenvetro.margining.kit.span.splitallocation.ICESpanSplitAllocationRecord;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpanParserTest {

    // GMT midnights: 2025-01-01, 2025-03-01, 2025-04-01, 2027-01-01
    static final long JAN25 = 1735689600000L, MAR25 = 1740787200000L, APR25 = 1743465600000L, JAN27 = 1798761600000L;

    /**
     * Resolves the name relative to this class's package on the classpath; a missing resource
     * gives a null URL, and toURI then throws NullPointerException.
     */
    static Path resource(String name) throws Exception {
        return Paths.get(SpanParserTest.class.getResource(name).toURI());
    }

    /**
     * The same name both picks the file and is handed to the factory, and the exclusion test shows
     * the name alone can change what is kept. The exclusion list is empty here.
     */
    static SpanParameters parse(String name, Map<String, String> productMap) throws Exception {
        SpanParserBase parser = SpanParserFactory.getParser(name, "SPAN2", productMap, List.of());
        return parser.parse(Files.newBufferedReader(resource(name)));
    }

    static void assertTier(SpreadChargeParameters.Tier tier, int number, long start, long end) {
        assertEquals(List.of(number, start, end), List.of(tier.getNumber(), tier.getStartTime(), tier.getEndTime()));
    }

    /**
     * ChargeSpread legs carry a tier number and a double delta. The overload below covers series
     * legs, which carry a contract month and an int delta.
     */
    static void assertLeg(ChargeSpread.Leg leg, int tier, int side, double delta) {
        assertEquals(List.of(tier, side, delta), List.of(leg.getTier(), leg.getSide(), leg.getDelta()));
    }

    static void assertLeg(SeriesIntracommoditySpreadCharge.Leg leg, String month, int side, int delta) {
        assertEquals(List.of(month, side, delta), List.of(leg.getContractMonth(), leg.getSide(), leg.getDelta()));
    }

    @Test
    void cmeFileGivesRangesTiersSpreadsAndMinimums() throws Exception {
        // Keys are "exchange:code" and values are product names; results are keyed by the name
        // with a leading slash, such as "/ES".
        SpanParameters p = parse("cme.pa2", Map.of("CME:ES", "ES", "CME:MES", "MES", "CME:NQ", "NQ"));

        // B records: price scan [52,57) x 10^exponent, volatility [44,52)/1e6, extreme /1000, cover /10000, delta /10000
        RiskArrayParameters es = p.getRiskArrayParameters("/ES");
        assertEquals(6000.0, es.getPriceRange("H25").getRawRange());   // 06000, exponent 0
        assertEquals(6500.0, es.getPriceRange("M25").getRawRange());   // 06500 on the 202506 line
        assertEquals(0.25, es.getVolatilityRange("H25").getRawRange()); // 00250000
        assertEquals(0.3, es.getVolatilityRange("M25").getRawRange());  // 00300000
        // By the divisors above, the file holds 3000, 3300 and 10000 for these three.
        assertEquals(List.of(3.0, 0.33, 1.0), List.of(es.getExtremeMoveMultiplier(), es.getExtremeMoveCoveredFraction(), es.getDeltaScalingFactor()));
        // A single range with "*" covers every month of /MES.
        assertEquals("600.0=*", p.getRiskArrayParameters("/MES").getPriceRanges().toString());
        RiskArrayParameters nq = p.getRiskArrayParameters("/NQ");
        assertEquals("20000.0=*", nq.getPriceRanges().toString());     // 02000 x 10^1
        // A delta field of 5000 / 10000 gives NQ its 0.5.
        assertEquals(List.of(2.0, 0.35, 0.5), List.of(nq.getExtremeMoveMultiplier(), nq.getExtremeMoveCoveredFraction(), nq.getDeltaScalingFactor()));

        // Combined commodity ES holds both products; 3 record: ratio 0800/1000, tiers 2025-01..03 and 2025-04..2026-12 (ends exclusive)
        CombinedCommodity esCc = p.getCombinedCommodityByProduct("/MES");
        // Looking up by /MES returns the ES commodity, showing both products share it.
        assertEquals("ES", esCc.getCode());
        assertEquals(Set.of("/ES", "/MES"), esCc.getProducts());
        SpreadChargeParameters intra = esCc.getChargeParameters();
        assertEquals(SpreadChargeParameters.SpreadChargeMethod.TABLE, intra.getChargeMethod());
        // 0800 / 1000 = 0.8.
        assertEquals(0.8, intra.getInitialMaintenanceRatio());
        assertEquals(2, intra.getTiers().size());
        // Ends are exclusive: tier 1 covers January through March 2025, so it ends at the April
        // midnight; tier 2 runs through December 2026 and ends at JAN27.
        assertTier(intra.getTiers().get(0), 1, JAN25, APR25);
        assertTier(intra.getTiers().get(1), 2, APR25, JAN27);
        // C record: priority 01, rate 0000150, legs tier 1 'A' (+1) and tier 2 'B' (-1), delta 01
        ChargeSpread spread = intra.getSpreads().get(0);
        // Rate 0000150 becomes 150.0 with no scaling.
        assertEquals(List.of(1, 150.0), List.of(spread.getPriority(), spread.getRate()));
        // Leg side 'A' decodes to +1, and 'B' below decodes to -1.
        assertLeg(spread.getLegs().get(0), 1, 1, 1.0);
        assertLeg(spread.getLegs().get(1), 2, -1, 1.0);
        // E record: priority 00001, rate 0000040, months 2503 -> H25 (+1) and 2506 -> M25 (-1)
        SeriesIntracommoditySpreadCharge series = intra.getSeriesIntracommoditySpreads().get(0);
        assertEquals(List.of(1, 40.0), List.of(series.getPriority(), series.getRate()));
        assertLeg(series.getLegs().get(0), "H25", 1, 1);
        assertLeg(series.getLegs().get(1), "M25", -1, 1);
        // 4 record: short-option minimum 0000025, maintenance 100/100; delivery block 202503, rate 5, outright 7
        assertEquals(List.of(25.0, 1.0), List.of(esCc.getShortOptionMinimum(), esCc.getMaintenanceFactor()));
        SpreadChargeParameters delivery = esCc.getDeliveryChargeParameters();
        // The delivery block for 202503 becomes one tier covering March 2025 only, from MAR25 to
        // APR25.
        assertTier(delivery.getTiers().get(0), 1, MAR25, APR25);
        assertEquals(List.of(5.0, 7.0), List.of(delivery.getSpreads().get(0).getRate(), delivery.getSpreads().get(0).getRate2()));

        // NQ: 3 line shorter than 80 -> ratio 1.0; 4 record 0000005 x 10^1 = 50, maintenance 090/100
        CombinedCommodity nqCc = p.getCombinedCommodityByProduct("/NQ");
        assertEquals(1.0, nqCc.getChargeParameters().getInitialMaintenanceRatio());
        assertEquals(List.of(50.0, 0.9), List.of(nqCc.getShortOptionMinimum(), nqCc.getMaintenanceFactor()));
        // The commodity map is keyed by commodity code, not product.
        assertEquals(Set.of("ES", "NQ"), p.getCombinedCommodities().keySet());
        // A CME file gives an empty list of split records, not null.
        assertTrue(p.getSplitAllocationParameters().getRecords().isEmpty());
    }

    @Test
    void cmeExclusionsDropProductsOrKeepOnlyThemForSpan2() throws Exception {
        Map<String, String> map = Map.of("CME:ES", "ES", "CME:MES", "MES", "CME:NQ", "NQ");
        // With a plain file name, the listed /NQ is dropped along with its NQ commodity.
        SpanParameters dropped = SpanParserFactory.getParser("cme.pa2", "SPAN2", map, List.of("/NQ"))
            .parse(Files.newBufferedReader(resource("cme.pa2")));
        assertEquals(Set.of("/ES", "/MES"), dropped.getAllRiskArrayParameters().keySet());
        assertEquals(Set.of("ES"), dropped.getCombinedCommodities().keySet());

        // The content read is the same cme.pa2; only the name passed to the factory now contains
        // SPAN2, and that inverts the list so only /NQ is kept.
        SpanParameters kept = SpanParserFactory.getParser("cme_SPAN2.pa2", "SPAN2", map, List.of("/NQ"))
            .parse(Files.newBufferedReader(resource("cme.pa2")));
        assertEquals(Set.of("/NQ"), kept.getAllRiskArrayParameters().keySet());
        assertEquals(Set.of("NQ"), kept.getCombinedCommodities().keySet());
    }

    @Test
    void iceSp5FileGivesSplitAllocationRecord() throws Exception {
        // IPE:B is mapped to product BRN, but the commodity keeps the exchange code "B".
        SpanParameters p = parse("split.sp5", Map.of("IPE:B", "BRN"));

        // 40 record: 0300000 ticks x tick value 0.01 = 3000, times composite delta 1.0 on the 60 record
        RiskArrayParameters brn = p.getRiskArrayParameters("/BRN");
        assertEquals("3000.0=*", brn.getPriceRanges().toString());
        assertEquals(List.of(3.0, 0.33, 1.0), List.of(brn.getExtremeMoveMultiplier(), brn.getExtremeMoveCoveredFraction(), brn.getDeltaScalingFactor()));
        CombinedCommodity b = p.getCombinedCommodityByProduct("/BRN");
        assertEquals("B", b.getCode());
        assertEquals(1.1, b.getChargeParameters().getInitialMaintenanceRatio()); // 36 record
        // Months 202501..202612 with an exclusive end give JAN25..JAN27.
        assertTier(b.getChargeParameters().getTiers().get(0), 1, JAN25, JAN27); // 202501..202612
        assertEquals(10.0, b.getShortOptionMinimum());                          // 30 record [44,54)

        // 21 record: strikes 00012500 / 10^2 (decimal locator 000002); "20250300" -> 2025-03-01 = day 20148,
        // "20250600" -> 2025-06-01 = day 20240
        List<ICESpanSplitAllocationRecord> records = p.getSplitAllocationParameters().getRecords();
        // Expiration ids are days since 1970-01-01: 1740787200000 / 86400000 = 20148 for March 1.
        // Adding 31 + 30 + 31 gives 20240 for June 1.
        assertEquals(1, records.size());
        ICESpanSplitAllocationPosition original = records.get(0).getOriginalPosition();
        ICESpanSplitAllocationPosition mapped = records.get(0).getMappedPosition();
        assertEquals(List.of("BRN", MarginableInstrumentType.FUTURE, 20148, 125.0),
            List.of(original.getContractCode(), original.getContractType(), original.getExpirationDayId(), original.getStrikePrice()));
        assertEquals(List.of("BRN", MarginableInstrumentType.FUTURE, 20240, 125.0),
            List.of(mapped.getContractCode(), mapped.getContractType(), mapped.getExpirationDayId(), mapped.getStrikePrice()));
        assertEquals(0.5, records.get(0).getDelta());
    }

    @Test
    void iceSp6FileUsesWiderFields() throws Exception {
        SpanParameters p = parse("ice.sp6", Map.of("NYB:SB", "SB"));

        // 40 record: scanning range 100 ticks x tick value 11.2 = 1120; 60 records: round(1120 x 0.9) and round(1120 x 0.85)
        RiskArrayParameters sb = p.getRiskArrayParameters("/SB");
        // The first 60 record (H25) gives round(1120 × 0.9) = 1008. The second (K25) gives
        // round(1120 × 0.85) = 952.
        assertEquals(1008.0, sb.getPriceRange("H25").getRawRange());
        assertEquals(952.0, sb.getPriceRange("K25").getRawRange());
        // One volatility range applies to every month.
        assertEquals("0.15=*", sb.getVolatilityRanges().toString()); // option 50 record, vol shift [18,24)
        assertEquals(List.of(2.0, 0.3, 0.5), List.of(sb.getExtremeMoveMultiplier(), sb.getExtremeMoveCoveredFraction(), sb.getDeltaScalingFactor()));

        CombinedCommodity cc = p.getCombinedCommodityByProduct("/SB");
        SpreadChargeParameters intra = cc.getChargeParameters();
        assertEquals(List.of(0.75, 25.0), List.of(intra.getInitialMaintenanceRatio(), cc.getShortOptionMinimum()));
        // Tier 1 is March 2025 alone; tier 2 runs April 2025 through December 2026.
        assertTier(intra.getTiers().get(0), 1, MAR25, APR25);
        assertTier(intra.getTiers().get(1), 2, APR25, JAN27);
        // 32 record: 5-character leg deltas; 35 record: dates 20250300 -> H25, 20250500 -> K25
        ChargeSpread spread = intra.getSpreads().get(0);
        assertEquals(List.of(1, 12.5), List.of(spread.getPriority(), spread.getRate()));
        assertLeg(spread.getLegs().get(0), 1, 1, 1.0);
        assertLeg(spread.getLegs().get(1), 2, -1, 1.0);
        SeriesIntracommoditySpreadCharge series = intra.getSeriesIntracommoditySpreads().get(0);
        assertEquals(List.of(1, 5.0), List.of(series.getPriority(), series.getRate()));
        assertLeg(series.getLegs().get(0), "H25", 1, 1);
        // The 35 record date 20250500 becomes K25, the May code.
        assertLeg(series.getLegs().get(1), "K25", -1, 1);
    }

    @Test
    void unsupportedIceContractTypeAndShortCmeArrayRecordsParse() throws Exception {
        // a second 40 record for B whose type 'S' is neither F nor O: its details are not kept
        String sp5 = Files.readString(resource("split.sp5")) + "40B  S                       000100                0.011.000000000002      0300000\n";
        // Builds the ICE parser directly with the sp5 field layout rather than through the
        // factory.
        SpanParameters ice = new ICESpanParser(Map.of("IPE:B", "BRN"), new ICEParserContext(ICEParserContext.SP5_FIELDS))
            .parse(new StringReader(sp5));
        // The range is still 3000, so the extra 'S' record changed nothing, and the split record
        // below still parses.
        assertEquals("3000.0=*", ice.getRiskArrayParameters("/BRN").getPriceRanges().toString());
        assertEquals(125.0, ice.getSplitAllocationParameters().getRecords().get(0).getOriginalPosition().getStrikePrice());

        // B records of 150 and 149 characters: exponent [148,150) "01" with no sign column gives x10; a half exponent is ignored
        String b = "B CMEES           2025%s                    00250000060000300003300                  010000";
        // A header line and a product record precede two B lines padded to 148 characters. The
        // first gets "01" at [148,150); the second gets only "0", ending at 149 characters.
        String cme = "0                                  U2\n2 CME ES    0USD  N   ES        \n"
            + String.format("%-148s01%n", String.format(b, "03")) + String.format("%-148s0%n", String.format(b, "06"));
        RiskArrayParameters es = new CMESpanParser(Map.of("CME:ES", "ES"), List.of(), false).parse(new StringReader(cme))
            .getRiskArrayParameters("/ES");
        // The "01" exponent scales volatility as well: 0.25 × 10 = 2.5.
        assertEquals(2.5, es.getVolatilityRange("H25").getRawRange());
        // The lone "0" is ignored, leaving 0.25.
        assertEquals(0.25, es.getVolatilityRange("M25").getRawRange());
    }

    @Test
    void badInputIsRefused() {
        // A name of only whitespace counts as empty.
        assertEquals("fileName could not be empty or null", assertThrows(IllegalArgumentException.class,
            () -> SpanParserFactory.getParser(" ", "SPAN2", Map.of(), List.of())).getMessage());
        assertEquals("productMap could not be null", assertThrows(IllegalArgumentException.class,
            () -> SpanParserFactory.getParser("a.pa2", "SPAN2", null, List.of())).getMessage());

        String header = "0                                  U2\n";
        SpanParserBase cme = new CMESpanParser(Map.of("CME:ES", "ES"), List.of(), false);
        // The header must read U2; U1 is refused.
        assertEquals("Bad file format.", assertThrows(IllegalStateException.class,
            () -> cme.parse(new StringReader(header.replace("U2", "U1")))).getMessage());

        // the risk exponent digit [12] is 'X'
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> cme.parse(new StringReader(header + "2 CME ES    XUSD  N   ES\n")));
        assertEquals("failed parsing line #2: \"2 CME ES    XUSD  N   ES\"", e.getMessage());
        assertInstanceOf(NumberFormatException.class, e.getCause());

        // Merging parameters with themselves fails because /ES appears on both sides.
        SpanParameters es = new SpanParametersBuilder("ES", "/ES").build();
        assertEquals("Span parameters intersect for /ES product.",
            assertThrows(IllegalArgumentException.class, () -> es.merge(es)).getMessage());
    }
}
