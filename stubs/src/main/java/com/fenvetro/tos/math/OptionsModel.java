/* Stand-in for the maker's outside library com.fenvetro.tos.math: option pricing models. */
package com.fenvetro.tos.math;

/**
 * Prices an option from {@link PricingParameters}. Check {@link #isValidForPricing} first.
 */
public abstract class OptionsModel {
    /**
     * Black-76 for options on futures: the root price is the futures price, discounted at the interest rate,
     * yield unused. Priced as European; with the zero rate SPAN uses, early exercise is worth nothing.
     */
    public static final OptionsModel BLACK_76 = new Black76();

    /**
     * Returns null when the parameters can be priced, otherwise the reason they cannot.
     */
    public static String isValidForPricing(PricingParameters p) {
        if (Double.isNaN(p.getVolatility()) || p.getVolatility() < 0)
            return "invalid volatility " + p.getVolatility();
        if (!(p.getRootPrice() > 0))
            return "non-positive root price " + p.getRootPrice();
        if (!(p.getStrike() > 0))
            return "non-positive strike " + p.getStrike();
        if (!(p.getDaysToExpiration() > 0))
            return "non-positive days to expiration " + p.getDaysToExpiration();
        return null;
    }

    /**
     * Returns the option price in the units of strike and root price; when greeks is not null, fills its
     * delta per unit of the underlying price.
     */
    public abstract double priceOption(PricingParameters p, GreekSet greeks);

    private static class Black76 extends OptionsModel {
        @Override
        public double priceOption(PricingParameters p, GreekSet greeks) {
            double f = p.getRootPrice();
            double k = p.getStrike();
            double t = p.getDaysToExpiration() / 365;
            double sd = p.getVolatility() * Math.sqrt(t);
            double m = Math.log(f / k);
            // Zero volatility: the option is worth its discounted intrinsic value.
            double d1 = sd > 0 ? (m + sd * sd / 2) / sd
                    : m > 0 ? Double.POSITIVE_INFINITY : m < 0 ? Double.NEGATIVE_INFINITY : 0;
            double d2 = d1 - sd;
            double scale = Math.exp(-p.getInterestRate() * t) * p.getUnderlyingFactor();
            int w = p.isPut() ? -1 : 1;
            if (greeks != null)
                greeks.setDelta(w * scale * cdf(w * d1));
            return w * scale * (f * cdf(w * d1) - k * cdf(w * d2));
        }
    }

    /**
     * Standard normal distribution function (Hart's rational approximation, absolute error about 1e-14).
     */
    static double cdf(double x) {
        double a = Math.abs(x);
        double c;
        if (a > 37) {
            c = 0;
        } else if (a < 7.07106781186547) {
            double n = ((((((0.0352624965998911 * a + 0.700383064443688) * a + 6.37396220353165) * a
                    + 33.912866078383) * a + 112.079291497871) * a + 221.213596169931) * a + 220.206867912376);
            double d = (((((((0.0883883476483184 * a + 1.75566716318264) * a + 16.064177579207) * a
                    + 86.7807322029461) * a + 296.564248779674) * a + 637.333633378831) * a + 793.826512519948) * a
                    + 440.413735824752);
            c = Math.exp(-a * a / 2) * n / d;
        } else {
            c = Math.exp(-a * a / 2) / (a + 1 / (a + 2 / (a + 3 / (a + 4 / (a + 0.65))))) / 2.506628274631;
        }
        return x > 0 ? 1 - c : c;
    }
}
