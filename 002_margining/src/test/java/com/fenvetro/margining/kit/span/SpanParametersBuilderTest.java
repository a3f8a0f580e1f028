/*
 * Builds SPAN parameters for two products with the fluent SpanParametersBuilder, one fully set up
 * and one left at its defaults. It merges them, then reads back each product's risk-array
 * parameters and combined commodity. The asserts pin how range, tier and spread strings are
 * parsed, and which defaults an unconfigured builder gives.
 */
package com.fenvetro.margining.kit.span;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static com.fenvetro.margining.kit.span.SpanParserTest.assertLeg;
import static com.fenvetro.margining.kit.span.SpanParserTest.assertTier;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SpanParametersBuilderTest {

    @Test
    void builtParametersMerge() {
        // The tier spread string reads priority 1 and rate 150, then tier, side and delta for each
        // leg. So the second leg is tier 2, side -1, delta 1.0. The series string has the same
        // shape with a contract month in place of the tier.
        SpanParameters es = new SpanParametersBuilder("ES", "/ES")
            .setPriceRanges("5000=H25-M25;7000=U25-*")
            .setVolatilityRanges("0.2=*")
            .setTiers("1,20250101,20250701;2,20250701,20260101")
            .setTiersSpreadCharge("1:150.0:1:1:1.0:2:-1:1.0")
            .setSeriesSpreadCharge("1:40.0:H25:1:1:M25:-1:1")
            .setExtremeRiskAttributes(2.0, 0.3)
            .setDeltaScalingFactor(0.5)
            .setInitialMaintenanceRatio(0.8)
            .setShortOptionMinimum(25)
            .setMaintenanceFactor(0.9)
            .build();
        SpanParameters nq = new SpanParametersBuilder("NQ", "/NQ").setNotTableChargeMethod().build();

        // After the merge, each product keeps its own parameters under its "/" product key.
        SpanParameters merged = es.merge(nq);
        // both maps are keyed by product
        assertEquals(Set.of("/ES", "/NQ"), merged.getAllRiskArrayParameters().keySet());
        assertEquals(Set.of("/ES", "/NQ"), merged.getCombinedCommodities().keySet());

        RiskArrayParameters esRap = merged.getRiskArrayParameters("/ES");
        // the gap Q25 between the two ranges takes the earlier value
        assertEquals(List.of(5000.0, 5000.0, 7000.0), List.of(esRap.getPriceRange("F20").getRawRange(),
            esRap.getPriceRange("Q25").getRawRange(), esRap.getPriceRange("U25").getRawRange()));
        // A single "0.2=*" range applies to any contract, here Z26.
        assertEquals(0.2, esRap.getVolatilityRange("Z26").getRawRange());
        assertEquals(List.of(2.0, 0.3, 0.5), List.of(esRap.getExtremeMoveMultiplier(), esRap.getExtremeMoveCoveredFraction(), esRap.getDeltaScalingFactor()));

        CombinedCommodity esCc = merged.getCombinedCommodityByProduct("/ES");
        SpreadChargeParameters intra = esCc.getChargeParameters();
        // The values are the code, the short-option minimum, the maintenance factor, and the
        // charge parameters' initial-to-maintenance ratio.
        assertEquals(List.of("ES", 25.0, 0.9, 0.8), List.of(esCc.getCode(), esCc.getShortOptionMinimum(), esCc.getMaintenanceFactor(), intra.getInitialMaintenanceRatio()));
        // List index 1 holds tier number 2, with its yyyyMMdd bounds turned into epoch
        // milliseconds at GMT midnight.
        assertTier(intra.getTiers().get(1), 2, 1751328000000L, 1767225600000L); // 2025-07-01, 2026-01-01 GMT
        assertLeg(intra.getSpreads().get(0).getLegs().get(1), 2, -1, 1.0);
        assertLeg(intra.getSeriesIntracommoditySpreads().get(0).getLegs().get(1), "M25", -1, 1);

        // defaults: zero ranges, extreme 3.0 / 0.33, minimum 10, ratio 1.1
        RiskArrayParameters nqRap = merged.getRiskArrayParameters("/NQ");
        assertEquals("0.0=*", nqRap.getPriceRanges().toString());
        assertEquals(List.of(3.0, 0.33), List.of(nqRap.getExtremeMoveMultiplier(), nqRap.getExtremeMoveCoveredFraction()));
        CombinedCommodity nqCc = merged.getCombinedCommodityByProduct("/NQ");
        // setNotTableChargeMethod leaves charge method NONE, while the ratio and minimum keep
        // their defaults.
        assertEquals(List.of(SpreadChargeParameters.SpreadChargeMethod.NONE, 1.1, 10.0),
            List.of(nqCc.getChargeParameters().getChargeMethod(), nqCc.getChargeParameters().getInitialMaintenanceRatio(), nqCc.getShortOptionMinimum()));
    }
}
