/*
 * Holds one combined commodity's settings as public mutable fields, with nested types for its
 * commodities, tiers, spread charges and delivery charges. Each Commodity gathers price and
 * volatility scan ranges keyed by contract date through its add methods. createRiskArrayParameters
 * then collapses each map to a single "*" entry when all its ranges compare equal, or to a zero
 * range when none were added. It wraps both maps in SpanRanges for a RiskArrayParameters.
 */
package com.fenvetro.margining.kit.span.data;

import com.fenvetro.margining.kit.span.RiskArrayParameters;
import com.fenvetro.margining.kit.span.ScanRangeQuotationMethod;
import com.fenvetro.margining.kit.span.SpanRanges;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * combined commodity file entry definition.
 */
public class CombinedCommodityRecord {
    public String            code;
    public double            riskExponent = 1;
    public String            currency;
    public boolean           limitOptionValue;
    public List<Commodity>   commodities      = new ArrayList<>();

    public String spreadChargeMethod;
    /**
     * Starts as NaN rather than zero, so a value never set differs from an explicit zero;
     * shortOptionMinimum works the same way.
     */
    public double intermonthMaintenanceRatio = Double.NaN;
    public List<Tier> tiers = new ArrayList<>();
    public double shortOptionMinimum = Double.NaN;
    public double maintenanceFactor;
    public List<ChargeSpread> chargeSpreads                     = new ArrayList<>();
    public List<IntracommodityChargeSpread> intracommoditySpreadCharges = new ArrayList<>();

    public String deliveryChargeMethodCode;
    public List<DeliveryCharge> deliveryCharges = new ArrayList<>();

    /**
     * Only the code is set here; every list starts empty and the other fields keep their defaults
     * until assigned directly.
     */
    public CombinedCommodityRecord(String code) {
        this.code = code;
    }

    public static class Tier{
        public int number;
        public long start;
        public long end;
        public Tier(int number, long start, long end){
            this.number = number;
            this.start = start;
            this.end = end;
        }
    }

    public static class Commodity {
        public String code;
        public Map<String, ScanRange> priceRangeByContractDate;
        public Map<String, ScanRange> volatilityRangeByContractDate;
        public double extremeMultiplier;
        public double extremeCover;
        public double deltaScaling;
        /**
         * Defaults to 1.0 when never assigned.
         */
        public double tickValue = 1.0;

        public Commodity(String code) {
            this.code = code;
        }

        /**
         * The map is created on the first call. computeIfAbsent keeps the first range given for a
         * date, so adding date A with 5 and then with 7 leaves 5.
         */
        public void addPriceRange(String contractDate, double priceRange,
                                  ScanRangeQuotationMethod quotationMethod) {
            if (priceRangeByContractDate == null) {
                priceRangeByContractDate = new HashMap<>();
            }

            priceRangeByContractDate.computeIfAbsent(contractDate, (conDate) ->
                new ScanRange(priceRange, quotationMethod));
        }

        /**
         * With no ranges added, the result is a single "*" entry holding the zero range. With
         * several entries whose ranges are equal by ScanRange equality, the result is also a
         * single "*" entry. For example, dates A and B both mapped to one equal range give {"*":
         * that range}.
         */
        private Map<String, ScanRange> getPriceRangeByContractDate(){
            if (priceRangeByContractDate == null) {
                return Collections.singletonMap("*", ScanRange.ZERO_RANGE);
            }

            // a single distinct range applies to every contract date
            Set<ScanRange> values = new HashSet<>(priceRangeByContractDate.values());
            if (values.size() == 1) {
                return Collections.singletonMap("*", values.iterator().next());
            }
            // Distinct ranges exist, so the stored map itself is returned with its real
            // contract-date keys.
            return priceRangeByContractDate;
        }

        /**
         * Same first-wins, lazily created map rule as addPriceRange, applied to volatility ranges.
         */
        public void addVolatilityRange(String contractDate, double volatilityRange,
                                  ScanRangeQuotationMethod quotationMethod) {
            if (volatilityRangeByContractDate == null) {
                volatilityRangeByContractDate = new HashMap<>();
            }

            volatilityRangeByContractDate.computeIfAbsent(contractDate, (conDate) ->
                new ScanRange(volatilityRange, quotationMethod));
        }

        /**
         * Collapses volatility ranges exactly as getPriceRangeByContractDate does for prices.
         */
        private Map<String, ScanRange> getVolatilityRangeByContractDate() {
            if (volatilityRangeByContractDate == null) {
                return Collections.singletonMap("*", ScanRange.ZERO_RANGE);
            }

            Set<ScanRange> values = new HashSet<>(volatilityRangeByContractDate.values());
            if (values.size() == 1) {
                return Collections.singletonMap("*", values.iterator().next());
            }
            return volatilityRangeByContractDate;
        }


        /**
         * Creates an instance of risk array parameters
         */
        public RiskArrayParameters createRiskArrayParameters() {
            // Both maps are taken from the collapsing getters, so uniform ranges reach SpanRanges
            // as one "*" key rather than one key per date.
            SpanRanges spr = new SpanRanges(getPriceRangeByContractDate());
            SpanRanges svr = new SpanRanges(getVolatilityRangeByContractDate());
            return new RiskArrayParameters(code, spr, svr, extremeMultiplier, extremeCover, deltaScaling);
        }
    }

    public static class ChargeSpread {
        public int priority;
        public double chargeRate;
        public List<ChargeLeg> legs = new ArrayList<>();
    }

    public static class ChargeLeg {
        public int tier;
        public double delta;
        public int side;
    }

    public static class IntracommodityChargeSpread {
        public int priority;
        public double chargeRate;
        public List<IntracommodityChargeLeg> legs = new ArrayList<>();
    }

    public static class IntracommodityChargeLeg {
        public String contractSymbol;
        public int delta;
        public int side;
    }

    public static class DeliveryCharge {
        public String deliveryMonth;
        public double deliveryMthChargeRate;
        public double deliveryMthChargeRateOutright;
        public String contractDayWkCode;
    }

}
