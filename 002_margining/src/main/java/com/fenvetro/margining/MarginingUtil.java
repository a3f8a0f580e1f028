package com.fenvetro.margining;

import com.fenvetro.margining.impl.OrderFutureAtom;
import com.fenvetro.margining.impl.OrderLimitAtom;
import com.fenvetro.margining.impl.OrderMarketAtom;
import com.fenvetro.margining.kit.MarginingAtomBase;
import com.fenvetro.tos.data.mrp.VolatilityParameters;
import com.fenvetro.tos.enums.VolatilityCalculationStrategy;
import com.fenvetro.tos.math.OptionsModel;
import com.fenvetro.tos.qdext.volatility.OptionSeriesVolatility;
import com.fenvetro.tos.qdext.volatility.VolatilityContainer;
import com.fenvetro.tos.util.EuropeanUnderlyings;
import com.fenvetro.tos.util.SymbolUtil;
import com.fenvetro.tos.util.TradingTime;

/**
 * An auxiliary holder of internal API-like functions.
 */
public final class MarginingUtil {
    private MarginingUtil() {}

    // ========== Functionality and constants for margining calculation logic. ==========

    /**
     * Returns 'true' if the absolute value of this number is at least EPS * ILLEGAL_SHARES.
     */
    public static boolean hasIllegalShares(double a) {
        // Threshold is EPS*2^513, the point where a1 = bp / ILLEGAL_SHARES reaches EPS. NaN gives
        // false.
        return Math.abs(a) >= EPS * ILLEGAL_SHARES;
    }

    /**
     * Helper method that converts any number with illegal shares (see {@link #hasIllegalShares(double)}) to infinity.
     */
    public static double convertIllegalSharesToInfinity(double a) {
        // Sign is kept, and NaN passes through unchanged because hasIllegalShares(NaN) is false.
        return hasIllegalShares(a) ? a < 0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY : a;
    }

    /**
     * Compares two doubles in ascending order with respect to their bp effect semantic.
     * Values that are equal with respect to '==' are ordered by their bit patterns.
     *
     * @return 1 if `bp_effect1 > bp_effect2`, -1 if `bp_effect1 < bp_effect2`. In addition 1 if `bp_effect1` represents -0 and `bp_effect2` represents +0.
     */
    public static int compareBPEffects(double bp_effect1, double bp_effect2) {
        if (bp_effect1 > bp_effect2)
            return 1;
        if (bp_effect1 < bp_effect2)
            return -1;
        // Here neither value is greater than the other, so fall back to comparing raw bits.
        long bits1 = Double.doubleToLongBits(bp_effect1);
        long bits2 = Double.doubleToLongBits(bp_effect2);
        return bits1 == bits2 ? 0 : bits1 > bits2 ? -1 : 1;
    }


    /**
     * Null-safe string equality function.
     *
     * @param a the first argument
     * @param b the second argument
     * @return the equality comparison between <code>a</code> and <code>b</code> with respect of their string semantic.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return The fraction of the order quantity that represents (partially) closing of existing position
     *         and the other part represents (partially) opening of new position.
     * * If order opens (or reverses) position it returns 1 (fully opening order).
     * @param positionQuantity Quantity of position before the order is opened.
     * @param orderQuantity Quantity of the order.
     */
    public static double getOpeningFraction(double positionQuantity, double orderQuantity) {
        // If directions match then order can not reverse position
        // and its whole part is being used to open position.
        if (orderQuantity * positionQuantity >= 0)
            return 1;

        // If directions don't match, fraction part of the position is being closed,
        // and remaining part (if any) represents opening position.
        if (Math.abs(orderQuantity) <= Math.abs(positionQuantity)) {
            // The order only reduces or exactly flattens the position.
            return 0;
        }
        // Example: position 5, order -8. The first 5 close the position and 3 open, giving
        // (-8+5)/-8 = 0.375.
        return (orderQuantity + positionQuantity) / orderQuantity;
    }

    /**
     * BP Effect of order can be computed considering only underlying instruments.
     *
     * @param order order that should be checked.
     * @return 'true' unless the order consists of a single non-option instrument.
     */
    public static boolean isBPEffectDTBPForOrder(MarginableComposite order) {
        // Short-circuit keeps getMarginableInstrument(0) from running unless the count is exactly
        // 1. An empty order returns true.
        return order.getComponentCount() != 1 ||
            order.getMarginableInstrument(0).getMarginableInstrumentType().getOptionTypeFactor() != 0;
    }

    // This method functionality is moved to MarginingUtil.createOrderCostAtom(order, mapping, coercedStrikeCalculator, marketPrices)
    @Deprecated
    public static MarginingAtomBase createOrderCostAtom(MarginableOrder order, MarginableMapping mapping, CoercedStrikeCalculator coercedStrikeCalculator) {
        // Keeps old callers on limit pricing when a limit cost exists.
        return createOrderCostAtom(order, mapping, coercedStrikeCalculator, false);
    }

    /**
     * Creates a special kind of instrument atom for order. Atom <code>getQuantity()</code>
     * effect will reflect the effect on order cost.
     */
    public static MarginingAtomBase createOrderCostAtom(MarginableOrder order, MarginableMapping mapping, CoercedStrikeCalculator coercedStrikeCalculator,
                                                        boolean marketPrices) {

        // Stays true for an order with no components, which then gets an OrderFutureAtom.
        boolean isFutureForex = true;
        final int n = order.getComponentCount();
        for (int i = 0; i < n; i++) {
            MarginableInstrumentType type = order.getMarginableInstrument(i).getMarginableInstrumentType();
            if (type != MarginableInstrumentType.FUTURE && type != MarginableInstrumentType.FOREX) {
                isFutureForex = false;
                break;
            }
        }
        if (isFutureForex) {
            return new OrderFutureAtom(order, mapping);
        } else {
            // getLimitCost is not called when marketPrices is true. A NaN limit cost forces market
            // pricing.
            return marketPrices || Double.isNaN(order.getLimitCost(coercedStrikeCalculator)) ?
                new OrderMarketAtom(order, mapping) :
                new OrderLimitAtom(order, mapping);
        }
    }

    /**
     * Returns the amount of cash that is received by holder when you sell position at current prices.
     * It is reciprocal to the effect of marginable orders quantities on cash balance.
     */
    public static double getPositionCost(MarginablePosition position, MarginablePricing pricing, boolean underlying, boolean options) {
        double result = 0.0;
        for (int i = 0; i < position.getComponentCount(); i++) {
            MarginableInstrument mi = position.getMarginableInstrument(i);
            // Zero quantities are skipped so a NaN price on an unheld component cannot turn the
            // sum into NaN. If both flags are false, the result is 0.
            if (position.getCoercedComponentQuantity(i) != 0d && (
                underlying && mi.getMarginableInstrumentType().getOptionTypeFactor() == 0 ||
                    options && mi.getMarginableInstrumentType().getOptionTypeFactor() != 0)) {
                // Example: quantity 2, price 3.5, multiplier 100, contract size 100 gives 7.0.
                result += position.getCoercedComponentQuantity(i) * pricing.getComponentPrice(i) * mi.getMultiplier() / mi.getContractSize();
            }
        }
        return result;
    }

    public static boolean isIntradayTradingTime(long startTime, long endTime) {
        long tradingMillis = TradingTime.getMillis();
        // A start later than the end means the window wraps past the clock's end. The bounds are
        // inclusive in both branches.
        if (startTime > endTime) {
            return tradingMillis <= endTime || tradingMillis >= startTime;
        } else {
            return startTime <= tradingMillis && endTime >= tradingMillis;
        }
    }

    /**
     * Checks that instrument is European option. European options are options on
     * certain set of underlying symbols. See {@link EuropeanUnderlyings}.
     *
     * @param instrument instrument to test
     * @return {@code true} if instrument is a European option
     */
    @Deprecated
    public static boolean isEuropeanOption(MarginableInstrument instrument) {
        // Requires both an option symbol and a listed European underlying.
        return SymbolUtil.isOptionSymbol(instrument.getSymbol()) &&
            EuropeanUnderlyings.isEuropeanUnderlying(instrument.getUnderlyingSymbol());
    }

    // ========== Functionality and constants for margining operations. ==========


    public static final double MINIMUM_DAYS_TO_EXPIRATION = 0.020833333333333332; // Half an hour, in days.
    public static final double EPS = 1e-3; // Feasible precision for use-friendly comparisons and calculations.
    public static final double MATH_EPS = 5e-8; // Ensure that iterational computations stop after item becomes less.

    public static final double ILLEGAL_SHARES;
    static {
        // Built from bits: biased exponent 1023+513 with a zero mantissa gives 2^513 exactly, with
        // no rounding from pow.
        ILLEGAL_SHARES = Double.longBitsToDouble((1023L + 513) << 52); // 2^513
    }

    /**
     * @return OptionSeriesVolatility corresponding to marginable instrument
     * @see MarginingContext#getVolatilityContainer(String)
     */
    public static OptionSeriesVolatility getOptionSeriesVolatility(MarginingContext ctx, MarginableInstrument option) {
        VolatilityContainer vc = ctx.getVolatilityContainer(option.getUnderlyingSymbol());
        return getOptionSeriesVolatility(vc, option);
    }

    /**
     * @return OptionSeriesVolatility corresponding to marginable instrument, or null if there is no container
     */
    public static OptionSeriesVolatility getOptionSeriesVolatility(VolatilityContainer vc, MarginableInstrument option) {
        // A null container gives null rather than throwing.
        if (vc == null) {
            return null;
        }
        return vc.get(option.getExpirationDayId(), option.getMultiplier(), option.getContractSize(), option.getAdditionalInfo());
    }

    /**
     * @return OptionsModel corresponding to marginable instrument
     * @see MarginingContext#getVolatilityParameters()
     */
    public static OptionsModel getOptionsModel(MarginingContext context, MarginableInstrument instrument) {
        VolatilityParameters volatilityParameters = context.getVolatilityParameters();
        // Null when the context has no volatility parameters.
        return volatilityParameters == null ? null : volatilityParameters.resolveOptionsModel(instrument.getUnderlyingSymbol());
    }

    public static VolatilityCalculationStrategy getVolatilityCalculationStrategy(MarginingContext context, MarginableInstrument instrument) {
        VolatilityParameters volatilityParameters = context.getVolatilityParameters();
        return volatilityParameters == null ? null : volatilityParameters.resolveStrategy(instrument.getUnderlyingSymbol());
    }

    public static String getSymbol(MarginableInstrument instrument) {
        // Null-safe: null instrument gives null.
        return instrument == null ? null : instrument.getSymbol();
    }

    /**
     * @return true if any component with nonzero quantity is an option
     */
    public static boolean isFutureOption(MarginableComposite composite, MarginableQuantities quantities){
        // composite and quantities must share indexing. The loop is bounded by the composite count
        // only.
        for (int i = 0; i < composite.getComponentCount(); i++) {
            MarginableInstrument mi = composite.getMarginableInstrument(i);
            // Checks the quantity first, so only held components count as options.
            if (quantities.getCoercedComponentQuantity(i) != 0 &&
                mi.getMarginableInstrumentType().getOptionTypeFactor()!=0 ) {
                return true;
            }
        }
        return false;
    }
}
