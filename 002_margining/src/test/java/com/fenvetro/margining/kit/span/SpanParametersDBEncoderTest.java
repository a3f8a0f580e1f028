/*
 * Round-trips each text format that SpanParametersDBEncoder reads and writes: scan ranges, product
 * sets, tiers, spreads, series intra-commodity spreads and delivery charges. It also decodes a
 * whole charge row from a JDBC ResultSet. Decoding and then encoding gives back the input text,
 * and the asserts pin the field order of each format. An in-memory H2 database supplies the rows,
 * whose series column holds a CLOB, a SQL NULL or an empty string.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.kit.span.SpreadChargeParameters.SpreadChargeMethod;
import com.fenvetro.margining.kit.span.data.ScanRange;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpanParametersDBEncoderTest {

    /**
     * The tier strings' start and end days decode to these epoch-millisecond values, which the
     * tier asserts compare against.
     */
    static final long JAN_2025 = 1735689600000L;
    static final long JAN_2026 = 1767225600000L;

    @Test
    void everyStringDecodesAndEncodesBackToTheSameValues() {
        // "*" leaves one end of a range open, so Z26 falls in the second range "U25-*" and gets
        // 7000 with the absolute quotation method.
        SpanRanges ranges = SpanParametersDBEncoder.decodeSpanScanRanges("5000.0=*-Q25;7000.0=U25-*");
        assertEquals(new ScanRange(7000, ScanRangeQuotationMethod.ABSOLUTE), ranges.getValue("Z26"));
        assertEquals("5000.0=*-Q25;7000.0=U25-*", SpanParametersDBEncoder.encodeSpanScanRanges(ranges));
        assertEquals(ranges, SpanParametersDBEncoder.decodeSpanScanRanges(SpanParametersDBEncoder.encodeSpanScanRanges(ranges)));
        // legacy "value=contract,contract": equal neighbours merge into one open range
        assertEquals("2.5P=*", SpanParametersDBEncoder.decodeSpanScanRanges("2.5P=H25,M25").toString());

        Set<String> products = Set.of("/ES", "/NQ");
        // The product set round-trips through its encoded text with both members intact.
        assertEquals(products, SpanParametersDBEncoder.decodeSpanProducts(SpanParametersDBEncoder.encodeSpanProducts(products)));
        assertEquals(Set.of(""), SpanParametersDBEncoder.decodeSpanProducts(""));

        // The tier format is number, start day and end day, each as yyyyMMdd; ";" separates tiers,
        // as the bad-date test uses.
        List<SpreadChargeParameters.Tier> tiers = SpanParametersDBEncoder.decodeSpanTiers("1,20250101,20260101");
        SpreadChargeParameters.Tier tier = tiers.get(0);
        assertEquals(List.of(1, JAN_2025, JAN_2026), List.of(tier.getNumber(), tier.getStartTime(), tier.getEndTime()));
        assertEquals("1,20250101,20260101", SpanParametersDBEncoder.encodeSpanTiers(tiers));

        // With false, a spread reads priority, rate, then tier, side and delta for each leg. Here
        // that is priority 1, rate 0.5 and a second leg of tier 2, side -1, delta 1.0.
        List<ChargeSpread> spreads = SpanParametersDBEncoder.decodeSpanSpreads("1:0.5:1:1:1.0:2:-1:1.0", false);
        ChargeSpread.Leg leg = spreads.get(0).getLegs().get(1);
        assertEquals(List.of(1, 0.5, 2, -1, 1.0),
                List.of(spreads.get(0).getPriority(), spreads.get(0).getRate(), leg.getTier(), leg.getSide(), leg.getDelta()));
        assertEquals("1:0.5:1:1:1.0:2:-1:1.0", SpanParametersDBEncoder.encodeSpanSpreads(spreads, false));

        // A series spread reads priority and rate, then contract month, side and delta for each
        // leg.
        List<SeriesIntracommoditySpreadCharge> series = SpanParametersDBEncoder.decodeSpanIntraSpreads("1:100.0:H25:1:1:M25:-1:1");
        SeriesIntracommoditySpreadCharge.Leg seriesLeg = series.get(0).getLegs().get(1);
        assertEquals(List.of(100.0, "M25", -1, 1),
                List.of(series.get(0).getRate(), seriesLeg.getContractMonth(), seriesLeg.getSide(), seriesLeg.getDelta()));
        assertEquals("1:100.0:H25:1:1:M25:-1:1", SpanParametersDBEncoder.encodeSpanIntraSpreads(series));

        // Delivery charges join method, ratio, tiers and spreads with "%". The spread part uses
        // the delivery form (decoded with true), whose third field is rate2, here 4.0.
        String delivery = "TABLE%1.0%1,20250301,20250401%0:10.0:4.0:1:0:0.0";
        SpreadChargeParameters charges = SpanParametersDBEncoder.decodeDeliveryCharges(delivery);
        assertEquals(4.0, charges.getSpreads().get(0).getRate2());
        assertEquals(delivery, SpanParametersDBEncoder.encodeDeliveryCharges(charges));
        // With only method and ratio given, tiers and spreads decode as empty lists.
        SpreadChargeParameters none = SpanParametersDBEncoder.decodeDeliveryCharges("NONE%1.0");
        assertEquals(SpreadChargeMethod.NONE, none.getChargeMethod());
        assertTrue(none.getTiers().isEmpty() && none.getSpreads().isEmpty());
    }

    @Test
    void deliveryChargesWithoutTiersOrSpreadsDecodeToWhatWasEncoded() {
        SpreadChargeParameters.Tier tier = new SpreadChargeParameters.Tier(1, JAN_2025, JAN_2026);
        ChargeSpread spread = SpanParametersDBEncoder.decodeSpanSpreads("0:10.0:4.0:1:0:0.0", true).get(0);
        // The loop covers delivery charges with only tiers, with only spreads, and with neither.
        // In each case the decoded counts must equal the encoded ones and re-encoding must give
        // the same text.
        for (SpreadChargeParameters encoded : List.of(
                new SpreadChargeParameters(SpreadChargeMethod.TABLE, 1.0, List.of(tier), List.of(), List.of()),
                new SpreadChargeParameters(SpreadChargeMethod.TABLE, 1.0, List.of(), List.of(spread), List.of()),
                new SpreadChargeParameters(SpreadChargeMethod.TABLE, 1.0, List.of(), List.of(), List.of()))) {
            String text = SpanParametersDBEncoder.encodeDeliveryCharges(encoded);
            SpreadChargeParameters decoded = SpanParametersDBEncoder.decodeDeliveryCharges(text);
            assertEquals(List.of(SpreadChargeMethod.TABLE, 1.0, encoded.getTiers().size(), encoded.getSpreads().size()),
                    List.of(decoded.getChargeMethod(), decoded.getInitialMaintenanceRatio(), decoded.getTiers().size(), decoded.getSpreads().size()));
            assertEquals(text, SpanParametersDBEncoder.encodeDeliveryCharges(decoded));
        }
        // An empty series list encodes to text that decodes back to an empty list.
        assertTrue(SpanParametersDBEncoder.decodeSpanIntraSpreads(SpanParametersDBEncoder.encodeSpanIntraSpreads(List.of())).isEmpty());
    }

    @Test
    void storedRowDecodesWithAndWithoutSeriesClob() throws Exception {
        // The named in-memory H2 database exists only while a connection to it is open, so each
        // run starts from an empty schema.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:span")) {
            // The id, code, product and update-time columns come before the ratio, method, tiers,
            // spreads and series columns that the decoded parameters are checked against.
            db.createStatement().execute("CREATE TABLE span_charges (id INT, code VARCHAR(16), product VARCHAR(16),"
                    + " updated TIMESTAMP, ratio DOUBLE, method VARCHAR(8), tiers VARCHAR(256), spreads VARCHAR(256), series CLOB)");
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO span_charges VALUES (?, 'ES', '/ES', NULL, ?, ?, ?, ?, ?)")) {
                for (int id = 1; id <= 3; id++) {
                    insert.setInt(1, id);
                    insert.setDouble(2, 1.1);
                    insert.setString(3, "TABLE");
                    insert.setString(4, "1,20250101,20260101");
                    insert.setString(5, "1:0.5:1:1:1.0:1:-1:1.0");
                    // Rows 1 to 3 write the series column as CLOB text, as SQL NULL and as an
                    // empty string.
                    if (id == 1)
                        insert.setClob(6, new StringReader("1:100.0:H25:1:1:M25:-1:1"));
                    else if (id == 2)
                        insert.setNull(6, Types.CLOB);
                    else
                        insert.setString(6, "");
                    insert.executeUpdate();
                }
            }
            ResultSet rs = db.createStatement().executeQuery("SELECT * FROM span_charges ORDER BY id");
            // The expected series counts follow id order: only the CLOB row yields a spread, and
            // both NULL and the empty string decode to none.
            for (int seriesCount : new int[] {1, 0, 0}) {
                assertTrue(rs.next());
                // The decoder reads the row the cursor stands on, so rs.next must run before it.
                SpreadChargeParameters p = SpanParametersDBEncoder.decodeSpreadChargeParameters(rs);
                assertEquals(SpreadChargeMethod.TABLE, p.getChargeMethod());
                assertEquals(1.1, p.getInitialMaintenanceRatio());
                assertEquals(JAN_2026, p.getTiers().get(0).getEndTime());
                assertEquals(-1, p.getSpreads().get(0).getLegs().get(1).getSide());
                assertEquals(seriesCount, p.getSeriesIntracommoditySpreads().size());
                if (seriesCount > 0)
                    assertEquals("M25", p.getSeriesIntracommoditySpreads().get(0).getLegs().get(1).getContractMonth());
            }
        }
    }

    @Test
    void badTierDateIsSkippedAndUnknownMethodRefused() {
        // The tier with an unreadable date is dropped while the next tier is kept, so the one
        // remaining tier is number 2.
        List<SpreadChargeParameters.Tier> tiers = SpanParametersDBEncoder.decodeSpanTiers("1,2025XX01,20260101;2,20250101,20260101");
        assertEquals(1, tiers.size());
        assertEquals(2, tiers.get(0).getNumber());
        // A non-numeric tier number is not skipped like a bad date; it throws
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> SpanParametersDBEncoder.decodeSpanTiers("x,20250101,20260101"));
        // A method name that is neither TABLE nor NONE is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SpanParametersDBEncoder.decodeDeliveryCharges("FOO%1.0"));
    }
}
