/*
 * Assembles a single-product SpanParameters for one combined commodity code, starting from
 * defaults that chained setters can replace before build. The string setters decode their input
 * with SpanParametersDBEncoder into scan ranges, tiers or spread lists. build wraps the spread
 * settings in SpreadChargeParameters and places them, together with the product, in a
 * CombinedCommodity. It pairs that with RiskArrayParameters for the product and returns both in
 * maps keyed by the product symbol. Each build creates new parameter objects but passes along the
 * same range and list objects the builder holds.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.kit.span.data.ScanRange;
import com.fenvetro.util.Timing;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SpanParametersBuilder {

    private final String product;
    private final String code;

    private double shortOptionMinimum;
    private double maintenanceFactor;
    private SpreadChargeParameters.SpreadChargeMethod chargeMethod;
    private double initialMaintenanceRatio;

    private List<SpreadChargeParameters.Tier> tiers;
    private List<ChargeSpread> tiersChargeSpreads;
    private List<SeriesIntracommoditySpreadCharge> seriesChargeSpreads;

    private SpanRanges priceRanges;
    private SpanRanges volatilityRanges;

    private double extremeMoveMultiplier;
    private double extremeMoveCoveredFraction;

    private double deltaScalingFactor;

    /**
     * Evaluated once when the class is initialized. Every builder's default tier therefore spans
     * the year that was current at that moment, even in a process that runs past year end.
     */
    private static final Timing.Day TODAY = Timing.GMT.today();

    /**
     * Note the argument order: code names the combined commodity, and product names the single
     * product it contains.
     */
    public SpanParametersBuilder(String code, String product) {
        this.code = code;
        this.product = product;

        // Defaults are a multiplier of 3 and a covered fraction of 0.33 for extreme moves, delta
        // scaling 1, short option minimum 10, maintenance factor 1, TABLE spread charging and an
        // initial maintenance ratio of 1.1.
        extremeMoveMultiplier = 3.00;
        extremeMoveCoveredFraction = 0.33;

        deltaScalingFactor = 1;

        shortOptionMinimum = 10.;
        maintenanceFactor = 1.;
        chargeMethod = SpreadChargeParameters.SpreadChargeMethod.TABLE;

        initialMaintenanceRatio = 1.1;

        // Both range sets start with a single "*" entry mapped to ScanRange.ZERO_RANGE.
        priceRanges = new SpanRanges(
                Collections.singletonMap("*", ScanRange.ZERO_RANGE));
        volatilityRanges = new SpanRanges(
                Collections.singletonMap("*", ScanRange.ZERO_RANGE));

        // Creates one default tier from TODAY's year start to year end, plus one charge spread
        // whose two legs differ only in the sign of their second argument.
        tiers = Collections.singletonList(new SpreadChargeParameters.Tier(1, TODAY.year_start, TODAY.year_end));
        final List<ChargeSpread.Leg> tierLegs = Arrays.asList(
                new ChargeSpread.Leg(1, 1, 1),
                new ChargeSpread.Leg(1, -1, 1));

        tiersChargeSpreads = Collections.singletonList(new ChargeSpread(
                1,
                0,
                tierLegs
        ));

        seriesChargeSpreads = Collections.emptyList();
    }

    public SpanParametersBuilder setDeltaScalingFactor(double deltaScalingFactor) {
        this.deltaScalingFactor = deltaScalingFactor;
        return this;
    }

    public SpanParametersBuilder setExtremeRiskAttributes(double extremeMoveMultiplier,
                                                          double extremeMoveCoveredFraction) {
        this.extremeMoveMultiplier = extremeMoveMultiplier;
        this.extremeMoveCoveredFraction = extremeMoveCoveredFraction;
        return this;
    }

    public SpanParametersBuilder setInitialMaintenanceRatio(double initialMaintenanceRatio) {
        this.initialMaintenanceRatio = initialMaintenanceRatio;
        return this;
    }

    public SpanParametersBuilder setShortOptionMinimum(double shortOptionMinimum) {
        this.shortOptionMinimum = shortOptionMinimum;
        return this;
    }

    public SpanParametersBuilder setMaintenanceFactor(double maintenanceFactor) {
        this.maintenanceFactor = maintenanceFactor;
        return this;
    }

    /**
     * Replaces the whole volatility range set with the decoded one. The "*" default survives only
     * if the decoded text supplies it.
     */
    public SpanParametersBuilder setVolatilityRanges(String volRanges) {
        this.volatilityRanges = SpanParametersDBEncoder.decodeSpanScanRanges(volRanges);
        return this;
    }

    public SpanParametersBuilder setPriceRanges(String priceRanges) {
        this.priceRanges = SpanParametersDBEncoder.decodeSpanScanRanges(priceRanges);
        return this;
    }

    public SpanParametersBuilder setTiers(String tiers) {
        this.tiers = SpanParametersDBEncoder.decodeSpanTiers(tiers);
        return this;
    }

    /**
     * Replaces the default single-spread list entirely with the decoded spreads.
     */
    public SpanParametersBuilder setTiersSpreadCharge(String spreadCharge) {
        this.tiersChargeSpreads = SpanParametersDBEncoder.decodeSpanSpreads(spreadCharge, false);
        return this;
    }

    public SpanParametersBuilder setSeriesSpreadCharge(String spreadCharge) {
        this.seriesChargeSpreads = SpanParametersDBEncoder.decodeSpanIntraSpreads(spreadCharge);
        return this;
    }

    /**
     * Switches from TABLE to NONE. No setter switches back, so table charging needs a new builder.
     */
    public SpanParametersBuilder setNotTableChargeMethod() {
        this.chargeMethod = SpreadChargeParameters.SpreadChargeMethod.NONE;
        return this;
    }

    /**
     * Tick size cannot be set here; RiskArrayParameters receives 1 through its six-argument
     * constructor.
     */
    public SpanParameters build() {
        final SpreadChargeParameters intraCommoditySpreads = new SpreadChargeParameters(
                chargeMethod,
                initialMaintenanceRatio,
                tiers,
                tiersChargeSpreads,
                seriesChargeSpreads);
        // The product set holds only this product, so the resulting index maps the product to this
        // commodity.
        final CombinedCommodity commodity = new CombinedCommodity(
                code, new HashSet<>(Arrays.asList(product)), intraCommoditySpreads, shortOptionMinimum, maintenanceFactor);
        final RiskArrayParameters riskArrayParameters = new RiskArrayParameters(
                product,
                priceRanges,
                volatilityRanges,
                extremeMoveMultiplier,
                extremeMoveCoveredFraction,
                deltaScalingFactor);
        // Both maps are keyed by the product symbol, including the combined-commodity map. Merging
        // two built sets for different products therefore keeps both commodities even when they
        // share a code, while the same product in both sets throws.
        return new SpanParameters(
                Collections.singletonMap(product, riskArrayParameters),
                Collections.singletonMap(product, commodity));
    }
}
