/*
 * Checks SpanRanges text of the form value=start-end;... by month lookup, printing back,
 * overlaying one set on another, and rejecting bad input. It also checks the boolean flag of
 * valueOf. With true, gaps and the open start are filled from the earlier range; with false,
 * ranges stay as written and months outside them give null.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.kit.span.data.ScanRange;
import com.fenvetro.util.InvalidFormatException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SpanRangesTest {

    @Test
    void scanRangeStringsParseLookUpOverlapAndPrintBack() {
        SpanRanges all = SpanRanges.valueOf("6000=*", true);
        // "*" alone covers any month, so Z30 matches; a plain number gives an ABSOLUTE range.
        assertEquals(new ScanRange(6000, ScanRangeQuotationMethod.ABSOLUTE), all.getValue("Z30"));
        assertEquals("6000.0=*", all.toString());
        // A "P" value scales the argument: 2.5 × 4000 = 10000.
        assertEquals(10000, SpanRanges.valueOf("2.5P=*", true).getValue("H25").getAdjustedRange(4000));

        SpanRanges base = SpanRanges.valueOf("5000.0=*-Q25;7000.0=U25-*", true);
        // The overlay cuts the first range back to K25, the month before M25, and starts the
        // second at V25, the month after U25.
        SpanRanges overlapped = base.overlapSpanRanges(SpanRanges.valueOf("9000=M25-U25", false));
        assertEquals("5000.0=*-K25;9000.0=M25-U25;7000.0=V25-*", overlapped.toString());
        assertEquals(9000, overlapped.getValue("U25").getRawRange());
        assertEquals(7000, overlapped.getValue("V25").getRawRange());

        // A non-numeric value, a month with no dash, and text with no "=" all give the same
        // message.
        for (String bad : new String[] {"abc=*", "5000=H25", "5000"})
            assertEquals("Can't parse span ranges",
                    assertThrows(InvalidFormatException.class, () -> SpanRanges.valueOf(bad, true)).getMessage());
        // A reversed range throws IllegalArgumentException rather than InvalidFormatException.
        assertEquals("end is before start",
                assertThrows(IllegalArgumentException.class, () -> SpanRanges.valueOf("5000=M25-H25", true)).getMessage());
    }

    @Test
    void mergeFillsTheGapAndTheOpenStartWithTheEarlierValue() {
        SpanRanges merged = SpanRanges.valueOf("5000=H25-M25;7000=U25-*", true);
        assertEquals("5000.0=*-Q25;7000.0=U25-*", merged.toString());
        // Q25 lies in the filled gap; F20, before H25, is covered by the opened start.
        assertEquals(5000, merged.getValue("Q25").getRawRange());
        assertEquals(5000, merged.getValue("F20").getRawRange());
        assertEquals(7000, merged.getValue("Z26").getRawRange());

        SpanRanges asWritten = SpanRanges.valueOf("5000=H25-M25;7000=U25-*", false);
        // Without merging, months in the gap or before the first start give null.
        assertNull(asWritten.getValue("Q25"));
        assertNull(asWritten.getValue("F20"));
        assertEquals(5000, asWritten.getValue("M25").getRawRange());
    }
}
