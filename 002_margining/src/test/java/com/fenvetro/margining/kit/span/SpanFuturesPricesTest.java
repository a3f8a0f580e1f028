/*
 * Checks that SPAN price files in two exchange formats are parsed into futures and futures-option
 * settlement prices, keyed by futures symbol, and that each parsed price matches only its own
 * instrument. SpanParserFactory picks a parser from the file name and format, given a map from
 * exchange:commodity codes to products. parseFuturesPrices is then called either with a File or
 * with a path string and a product filter list. For each symbol, the returned list holds the
 * future's price first and its option prices after it.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.kit.MarginableInstrumentFactory;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.fenvetro.margining.MarginableInstrumentType.CALL;
import static com.fenvetro.margining.MarginableInstrumentType.FUTURE;
import static com.fenvetro.margining.MarginableInstrumentType.PUT;
import static com.fenvetro.margining.kit.span.SpanParserTest.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpanFuturesPricesTest {

    /** An instrument with the symbol, underlying and strike that price matching reads. */
    static MarginableInstrument instrument(MarginableInstrumentType type, String sym, String underlying, double k) {
        // The anonymous subclass's initializer sets the inherited symbol, underlying and strike
        // fields after the factory constructor runs, with expiration day 0 and both multipliers at
        // 1.
        return new MarginableInstrumentFactory(type, k, 0, 1, 1) {{
            symbol = sym;
            underlying_symbol = underlying;
            strike = k;
        }};
    }

    @Test
    void cmePricesForFutureAndOption() throws Exception {
        // The map turns the file's "CME:ES" key into product ES, from which symbols such as /ESH25
        // are built; the empty list is the parser's last argument.
        SpanParserBase parser = SpanParserFactory.getParser("prices.pa2", "SPAN2", Map.of("CME:ES", "ES"), List.of());
        Map<String, List<FuturesSpanPrice>> prices = parser.parseFuturesPrices(resource("prices.pa2").toFile());

        // both 82 records are for contract 202503 -> /ESH25; P records give decimal location 002 (strike 002 too)
        assertEquals(Set.of("/ESH25"), prices.keySet());
        // Index 0 is the future's price and index 1 its option, which is why index 1 can be cast
        // to FuturesOptionSpanPrice.
        FuturesSpanPrice future = prices.get("/ESH25").get(0);
        FuturesOptionSpanPrice call = (FuturesOptionSpanPrice) prices.get("/ESH25").get(1);
        assertEquals(6125.0, future.getPrice());              // 0612500 / 100
        assertEquals(List.of("/ESH25", CALL, 6000.0, 125.5),  // strike 0600000 / 100, price 0012550 / 100
            List.of(call.getFutures(), call.getMarginableInstrumentType(), call.getStrike(), call.getPrice()));

        MarginableInstrument esh25 = instrument(FUTURE, "/ESH25", null, 0);
        MarginableInstrument esCall = instrument(CALL, "./ESH25C6000", "/ESH25", 6000);
        // As these asserts show, a future price matches by symbol, while an option price also
        // checks type, strike and the option month in the symbol. The M25 call therefore fails
        // even on the /ESH25 underlying.
        assertTrue(future.isPriceForInstrument(esh25));
        assertFalse(future.isPriceForInstrument(instrument(FUTURE, "/ESM25", null, 0)));
        assertTrue(call.isPriceForInstrument(esCall));
        assertFalse(call.isPriceForInstrument(instrument(PUT, "./ESH25P6000", "/ESH25", 6000)));
        assertFalse(call.isPriceForInstrument(instrument(CALL, "./ESM25C6000", "/ESH25", 6000))); // option month M25

        // not a SPAN-2 file: "/ES:XCME" names product ES, whose prices are dropped
        assertTrue(parser.parseFuturesPrices(resource("prices.pa2").toString(), List.of("/ES:XCME")).isEmpty());

        // cme.pa2 has B records of 91 characters, short of the underlying [99,109), and no price records
        assertTrue(parser.parseFuturesPrices(resource("cme.pa2").toFile()).isEmpty());
    }

    @Test
    void icePricesForFutureAndOption() throws Exception {
        // This uses the path-string overload with an empty filter list, so no product is dropped.
        Map<String, List<FuturesSpanPrice>> prices = SpanParserFactory.getParser("ice.sp6", "SPAN2", Map.of("NYB:SB", "SB"), List.of())
            .parseFuturesPrices(resource("ice.sp6").toString(), List.of());

        // 50 records [33,41): 20250300 -> H25, 20250500 -> K25; 60 settlements [17,29) over denominator 100
        assertEquals(Set.of("/SBH25", "/SBK25"), prices.keySet());
        // Each settlement is divided by the denominator, so 1925 becomes 19.25 and 1950 becomes
        // 19.5.
        assertEquals(19.25, prices.get("/SBH25").get(0).getPrice());
        assertEquals(19.5, prices.get("/SBK25").get(0).getPrice());
        // option 60 record: strike 00001900 / 10^2 (decimal locator 2), settlement 45 / 100;
        // option expiry 20250200 -> contract month February 2025, no week
        FuturesOptionSpanPrice call = (FuturesOptionSpanPrice) prices.get("/SBH25").get(1);
        assertEquals(List.of(CALL, 19.0, 0.45), List.of(call.getMarginableInstrumentType(), call.getStrike(), call.getPrice()));
        assertNull(call.getWeek());
        // The option month G25 in the symbol comes from the option expiry, not from the /SBH25
        // underlying. Only strike 19 matches, so the 19.5 call fails.
        assertTrue(call.isPriceForInstrument(instrument(CALL, "./OSBG25C19", "/SBH25", 19)));
        assertFalse(call.isPriceForInstrument(instrument(CALL, "./OSBG25C19.5", "/SBH25", 19.5)));
        assertTrue(prices.get("/SBK25").get(0).isPriceForInstrument(instrument(FUTURE, "/SBK25", null, 0)));

        // SP5 sample through a File: 6125 / denominator 100
        Map<String, List<FuturesSpanPrice>> brent = SpanParserFactory.getParser("split.sp5", "SPAN2", Map.of("IPE:B", "BRN"), List.of())
            .parseFuturesPrices(resource("split.sp5").toFile());
        // The "IPE:B" key maps to BRN, so the symbol is built from the mapped product and not from
        // the file's commodity code.
        assertEquals(61.25, brent.get("/BRNH25").get(0).getPrice());
    }
}
