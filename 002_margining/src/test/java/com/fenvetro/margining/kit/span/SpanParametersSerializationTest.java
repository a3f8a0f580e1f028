/*
 * Checks that span margin parameters survive Java object serialization. One test builds a
 * SpanParameters from a risk-array entry, a combined commodity and two split-allocation records,
 * round-trips it through in-memory object streams, and compares it getter by getter. The other
 * round-trips split-allocation parameters holding a record with no mapped position and a null
 * record.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.kit.span.splitallocation.ICESpanSplitAllocationParameters;
import com.fenvetro.margining.kit.span.splitallocation.ICESpanSplitAllocationPosition;
import com.fenvetro.margining.kit.span.splitallocation.ICESpanSplitAllocationRecord;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SpanParametersSerializationTest {

    /**
     * Writes the object to a byte array and reads a fresh copy back. The unchecked cast only holds
     * if the stream yields the same type that was written; otherwise the caller's assignment
     * throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T written) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the output stream before toByteArray flushes its buffered block data; reading
        // earlier could see a truncated stream.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(written);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    void spanParametersComeBackEqualThroughObjectStreams() throws Exception {
        // With true the two ranges are merged: the first start opens to "*" and its end stretches
        // to Q25, the month before U25, as the assertion on the printed form checks.
        RiskArrayParameters rap = new RiskArrayParameters("/ES", SpanRanges.valueOf("5000=H25-M25;7000=U25-*", true),
                SpanRanges.valueOf("2.5P=*", true), 3.0, 0.33, 0.75, 25);
        // The charges are built from their encoded string, and later compared by re-encoding, so
        // any field the encoder writes must survive the round trip.
        SpreadChargeParameters charges = SpanParametersDBEncoder.decodeDeliveryCharges("TABLE%1.1%1,20250101,20260101%1:0.5:0.0:1:1:1.0");
        // Both products are listed, so the copy can be looked up by /MES as well as /ES.
        CombinedCommodity commodity = new CombinedCommodity("ES", Set.of("/ES", "/MES"), charges, 10.0, 1.0);
        // Both records map to BRNX, but only the second one originates from G; the index
        // assertions at the end rely on this.
        ICESpanSplitAllocationRecord brn = new ICESpanSplitAllocationRecord(
                new ICESpanSplitAllocationPosition("BRN", MarginableInstrumentType.FUTURE, 9300, 0.0),
                new ICESpanSplitAllocationPosition("BRNX", MarginableInstrumentType.CALL, 9310, 82.5), 1.0);
        ICESpanSplitAllocationRecord gas = new ICESpanSplitAllocationRecord(
                new ICESpanSplitAllocationPosition("G", MarginableInstrumentType.PUT, 9400, 650.25),
                new ICESpanSplitAllocationPosition("BRNX", MarginableInstrumentType.FUTURE, 9400, 0.0), -0.5);
        SpanParameters written = new SpanParameters(Map.of("/ES", rap), Map.of("ES", commodity), List.of(brn, gas));

        SpanParameters read = roundTrip(written);

        assertEquals(written.getRawTimestamp(), read.getRawTimestamp());
        RiskArrayParameters r = read.getRiskArrayParameters("/ES");
        // Packing the five getters into lists checks them with one assertion; a mismatch shows
        // both lists in full.
        assertEquals(List.of("/ES", 3.0, 0.33, 0.75, 25), List.of(r.getProductSymbol(), r.getExtremeMoveMultiplier(),
                r.getExtremeMoveCoveredFraction(), r.getDeltaScalingFactor(), r.getTickSize()));
        assertEquals(rap.getPriceRanges(), r.getPriceRanges());
        assertEquals(rap.getVolatilityRanges(), r.getVolatilityRanges());
        // Printed values come out as doubles, so 5000 reads "5000.0".
        assertEquals("5000.0=*-Q25;7000.0=U25-*", r.getPriceRanges().toString());

        CombinedCommodity c = read.getCombinedCommodityByProduct("/MES");
        assertEquals(List.of("ES", Set.of("/ES", "/MES"), 10.0), List.of(c.getCode(), c.getProducts(), c.getShortOptionMinimum()));
        assertEquals(SpanParametersDBEncoder.encodeDeliveryCharges(charges),
                SpanParametersDBEncoder.encodeDeliveryCharges(c.getChargeParameters()));

        List<ICESpanSplitAllocationRecord> records = read.getSplitAllocationParameters().getRecords();
        assertEquals(2, records.size());
        // Records are compared by index, so the copy must keep their order.
        for (int i = 0; i < 2; i++) {
            ICESpanSplitAllocationRecord expected = List.of(brn, gas).get(i), actual = records.get(i);
            assertEquals(expected.getDelta(), actual.getDelta());
            for (ICESpanSplitAllocationPosition[] p : new ICESpanSplitAllocationPosition[][] {
                    {expected.getOriginalPosition(), actual.getOriginalPosition()},
                    {expected.getMappedPosition(), actual.getMappedPosition()}})
                assertEquals(List.of(p[0].getContractCode(), p[0].getContractType(), p[0].getExpirationDayId(), p[0].getStrikePrice()),
                        List.of(p[1].getContractCode(), p[1].getContractType(), p[1].getExpirationDayId(), p[1].getStrikePrice()));
        }
        // Both records map to BRNX, so that index holds the whole list in record order.
        assertEquals(records, read.getSplitAllocationParameters().getRecordsByMappedContractCode().get("BRNX"));
        // Only the second record originates from G.
        assertEquals(List.of(records.get(1)), read.getSplitAllocationParameters().getRecordsByOriginalContractCode().get("G"));
    }

    /**
     * A null mapped position keeps a record out of the mapped-code index only. A null record stays
     * in the list but is indexed on neither side.
     */
    @Test
    void splitRecordsWithoutAPositionAreKeptOutOfTheMapsOnlyOnThatSide() throws Exception {
        ICESpanSplitAllocationRecord unmapped = new ICESpanSplitAllocationRecord(
                new ICESpanSplitAllocationPosition("BRN", MarginableInstrumentType.FUTURE, 9300, 0.0), null, 1.0);
        // Arrays.asList accepts a null element, where List.of would throw NullPointerException.
        ICESpanSplitAllocationParameters written = new ICESpanSplitAllocationParameters(Arrays.asList(unmapped, null));

        ICESpanSplitAllocationParameters read = roundTrip(written);

        assertEquals(2, read.getRecords().size());
        // Null entries keep their slot after reading.
        assertNull(read.getRecords().get(1));
        assertEquals(List.of("BRN"), List.copyOf(read.getRecordsByOriginalContractCode().keySet()));
        assertEquals(1.0, read.getRecordsByOriginalContractCode().get("BRN").get(0).getDelta());
        // An empty map, not a missing one, comes back when no record has a mapped position.
        assertEquals(Map.of(), read.getRecordsByMappedContractCode());
    }
}
