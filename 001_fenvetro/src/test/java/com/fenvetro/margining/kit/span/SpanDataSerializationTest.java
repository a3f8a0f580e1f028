/*
 * Writes a CombinedCommodity to Java object streams and reads it back. It then checks, field by
 * field, the scalar fields, the products set and the nested spread-charge parameters with their
 * tiers, spreads and series legs. Edge values are used so that a lossy field shows up as a failed
 * assertion.
 */
package com.fenvetro.margining.kit.span;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SpanDataSerializationTest {

    /**
     * Every class reached from the value must be Serializable, or writeObject throws. The cast is
     * unchecked, so a wrong T only fails where the result is used.
     */
    @SuppressWarnings("unchecked")
    static <T> T roundTrip(T value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the output stream before toByteArray flushes the object stream's buffered bytes,
        // so the input side sees the whole object.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    void combinedCommodityWithSpreadChargesComesBackEqual() throws Exception {
        // Legs are read back as tier, side and delta, so leg 1 here is tier 2, side -1, delta
        // 0.25.
        ChargeSpread spread = new ChargeSpread(3, 0.5, List.of(new ChargeSpread.Leg(1, 1, 1.0), new ChargeSpread.Leg(2, -1, 0.25)));
        // rate2 is not a constructor argument, so this checks that a setter-only field survives
        // too.
        spread.setRate2(4.0);
        // Tier 2 has start 0 and end -1, and tier 1 ends at Long.MAX_VALUE, so both extremes of a
        // long must come back unchanged.
        SpreadChargeParameters parameters = new SpreadChargeParameters(SpreadChargeParameters.SpreadChargeMethod.TABLE, 1.1,
            List.of(new SpreadChargeParameters.Tier(1, 1735689600000L, Long.MAX_VALUE), new SpreadChargeParameters.Tier(2, 0, -1)),
            List.of(spread),
            List.of(new SeriesIntracommoditySpreadCharge(-7, 123.4567, List.of(new SeriesIntracommoditySpreadCharge.Leg("H25", 1, 1),
                new SeriesIntracommoditySpreadCharge.Leg("M25", -1, 300)))));
        // The non-ASCII character in the code exercises string encoding in the stream.
        CombinedCommodity commodity = new CombinedCommodity("ES\u00e9", Set.of("/ES", "/MES"), parameters, 10.0, 1.0);

        // The object read is a new instance, so the checks compare values, not identity.
        CombinedCommodity read = roundTrip(commodity);

        assertEquals("ES\u00e9", read.getCode());
        assertEquals(Set.of("/ES", "/MES"), read.getProducts());
        assertEquals(10.0, read.getShortOptionMinimum());
        assertEquals(1.0, read.getMaintenanceFactor());
        // No delivery charge parameters were given, so the field must come back null.
        assertNull(read.getDeliveryChargeParameters());
        SpreadChargeParameters p = read.getChargeParameters();
        assertEquals(SpreadChargeParameters.SpreadChargeMethod.TABLE, p.getChargeMethod());
        assertEquals(1.1, p.getInitialMaintenanceRatio());
        assertEquals(2, p.getTiers().size());
        assertEquals(1735689600000L, p.getTiers().get(0).getStartTime());
        assertEquals(Long.MAX_VALUE, p.getTiers().get(0).getEndTime());
        assertEquals(2, p.getTiers().get(1).getNumber());
        assertEquals(-1, p.getTiers().get(1).getEndTime());
        ChargeSpread s = p.getSpreads().get(0);
        // List equality also compares boxed types, so the priority must come back as an Integer
        // and the rates as Doubles.
        assertEquals(List.of(3, 0.5, 4.0), List.of(s.getPriority(), s.getRate(), s.getRate2()));
        assertEquals(List.of(2, -1, 0.25), List.of(s.getLegs().get(1).getTier(), s.getLegs().get(1).getSide(), s.getLegs().get(1).getDelta()));
        SeriesIntracommoditySpreadCharge series = p.getSeriesIntracommoditySpreads().get(0);
        assertEquals(-7, series.getPriority());
        assertEquals(123.4567, series.getRate());
        SeriesIntracommoditySpreadCharge.Leg leg = series.getLegs().get(1);
        // The contract month text and the delta of 300 check the series leg fields beyond those of
        // ChargeSpread.Leg.
        assertEquals(List.of("M25", -1, 300), List.of(leg.getContractMonth(), leg.getSide(), leg.getDelta()));
    }
}
