/*
 * Shared base for margining atoms. It supplies default properties, naming helpers that classify
 * multi-leg option structures by coerced strikes and expiration day ids, and margin, buying-power
 * and maximum-quantity routines built on the subclass's accumulatePolynomial and
 * accumulateQuantities. Each of these routines borrows a scratch object from a pool, lets the atom
 * add its contribution, reads the result and returns the object. Text output walks the atom's legs
 * through acceptLegs.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginableQuantities;
import com.fenvetro.margining.MarginingAtom;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingUtil;

import java.io.Serializable;

/**
 * The partial implementation of {@code MarginingAtom} interface with serializable behavior.
 */
public abstract class MarginingAtomBase implements MarginingAtom, Serializable {

    private static final long serialVersionUID = 5552914471722550575L;

    /**************************************************************************************************
    // Basic properties and quantities processing
    **************************************************************************************************/

    @Override
    public MarginableOrder getOrder() {
        // Atoms are not tied to an order unless a subclass overrides this.
        return null;
    }

    /**
     * Convenience form that validates without margining parameters by passing null.
     */
    public void validateComposite(Validation validation, MarginableComposite composite,
                                  CoercedStrikeCalculator coercedStrikeCalculator) {
        validateComposite(validation, composite, null, coercedStrikeCalculator);
    }

    abstract public void validateComposite(Validation validation, MarginableComposite composite,
        MarginingParameters param, CoercedStrikeCalculator coercedStrikeCalculator);

    abstract public void validateQuantities(Validation validation, MarginableQuantities quantities);

    // ========== Helper methods ==========

    static public String getWingspreadName(MarginableComposite composite,
                                           CoercedStrikeCalculator coercedStrikeCalculator, int sc, int sp, int lc, int lp) {
        // Strikes are compared within EPS. Equal strikes at sc and lp together with equal strikes
        // at sp and lc give BOX, e.g. 100, 90, 90, 100. Otherwise equal strikes at sc and sp give
        // IRON BUTTERFLY, e.g. 100 and 100 with 110 and 90, and anything else is IRON CONDOR. The
        // BOX test runs first.
        MarginableInstrument scoption = composite.getMarginableInstrument(sc);
        MarginableInstrument spoption = composite.getMarginableInstrument(sp);
        MarginableInstrument lcoption = composite.getMarginableInstrument(lc);
        MarginableInstrument lpoption = composite.getMarginableInstrument(lp);
        if (Math.abs(scoption.getCoercedStrike(coercedStrikeCalculator) - lpoption.getCoercedStrike(coercedStrikeCalculator)) < MarginingUtil.EPS &&
            Math.abs(spoption.getCoercedStrike(coercedStrikeCalculator) - lcoption.getCoercedStrike(coercedStrikeCalculator)) < MarginingUtil.EPS)
            return "BOX";
        if (Math.abs(scoption.getCoercedStrike(coercedStrikeCalculator) - spoption.getCoercedStrike(coercedStrikeCalculator)) < MarginingUtil.EPS)
            return "IRON BUTTERFLY";
        return "IRON CONDOR";
    }

    static public String getWingspreadType(MarginableComposite composite,
                                           int short1index, int short2index, int long1index, int long2index) {
        MarginableInstrument short1 = composite.getMarginableInstrument(short1index);
        MarginableInstrument short2 = composite.getMarginableInstrument(short2index);
        MarginableInstrument long1 = composite.getMarginableInstrument(long1index);
        MarginableInstrument long2 = composite.getMarginableInstrument(long2index);
        // Each flag says whether a long leg shares its short leg's expiration day id. Because &&
        // binds tighter than ||, CALENDAR+ is returned when both pairs mismatch or the two short
        // legs differ. Exactly one mismatching pair gives CALENDAR, two matching pairs give an
        // empty string, and non-empty results end with a space.
        boolean good1 = long1.getExpirationDayId() == short1.getExpirationDayId();
        boolean good2 = long2.getExpirationDayId() == short2.getExpirationDayId();
        if (!good1 && !good2 || short1.getExpirationDayId() != short2.getExpirationDayId())
            // neither spread matches expiration date, or the short legs expire on different days
            return "CALENDAR+ ";
        return good1 && good2 ? "" : "CALENDAR ";
    }

    static public String isUnbalanced(MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator,
                                       int short1index, int short2index, int long1index, int long2index) {
        MarginableInstrument short1 = composite.getMarginableInstrument(short1index);
        MarginableInstrument short2 = composite.getMarginableInstrument(short2index);
        MarginableInstrument long1 = composite.getMarginableInstrument(long1index);
        MarginableInstrument long2 = composite.getMarginableInstrument(long2index);
        // Compares the absolute strike widths of the two short/long pairs. Widths 5 (100 vs 95)
        // and 10 (110 vs 120) differ by more than EPS and give "~", while equal widths give an
        // empty string.
        return Math.abs(
            Math.abs(short1.getCoercedStrike(coercedStrikeCalculator) - long1.getCoercedStrike(coercedStrikeCalculator)) -
            Math.abs(short2.getCoercedStrike(coercedStrikeCalculator) - long2.getCoercedStrike(coercedStrikeCalculator))
        ) > MarginingUtil.EPS ? "~" : "";
    }

    static public String getVerticalType(MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator, int index1, int index2)
    {
        MarginableInstrument option1 = composite.getMarginableInstrument(index1);
        MarginableInstrument option2 = composite.getMarginableInstrument(index2);
        // Expiration is checked before strikes, so two legs with the same expiration are VERTICAL
        // even at equal strikes. Different expirations give CALENDAR when strikes are equal within
        // EPS and DIAGONAL otherwise.
        if (option1.getExpirationDayId() == option2.getExpirationDayId())
            return "VERTICAL";
        if (Math.abs(option1.getCoercedStrike(coercedStrikeCalculator) -
            option2.getCoercedStrike(coercedStrikeCalculator)) < MarginingUtil.EPS) {
            return "CALENDAR";
        } else
            return "DIAGONAL";
    }

    /**
     * Receives each error reported by validateComposite and validateQuantities, so the
     * implementation decides whether to collect errors or reject.
     */
    public static interface Validation {
        void error(MarginingAtom atom, String error);
    }

    /**
     * Stops at the first error by throwing IllegalStateException, with the message prefixed by the
     * atom's strategy name, as in "NAME: text".
     */
    public static final Validation FAIL_ON_ERROR = new Validation() {
        @Override
        public void error(MarginingAtom atom, String error) {
            throw new IllegalStateException(atom.getStrategyName() + ": " + error);
        }
    };

    /**************************************************************************************************
    // Margining
    **************************************************************************************************/

    @Override
    public final double getMargin(double qty, double loanAvailable, MarginingParameters param,
            MarginablePricing pricing, MarginableComposite composite,
            CoercedStrikeCalculator coercedStrikeCalculator) {
        // Prepare data
        LocalPolynomialsPool pool = LocalPolynomialsPool.getInstance();
        // The pooled polynomial is filled only with this atom's contribution at qty and
        // loanAvailable and then evaluated; the result is read before the polynomial is released
        // back to the pool.
        MarginingPolynomialFactory poly = pool.getPolynomial();
        // Compute union polynomial
        this.accumulatePolynomial(poly, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
        // Compute margin
        double result = poly.getMargin(pricing, composite, coercedStrikeCalculator);
        pool.releasePolynomial(poly);
        return result;
    }

    @Override
    public final double getBPEffect(double qty, double loanAvailable, MarginingParameters param,
            MarginablePricing pricing, MarginableComposite composite,
            CoercedStrikeCalculator coercedStrikeCalculator) {
        // Prepare data
        LocalPolynomialsPool pool = LocalPolynomialsPool.getInstance();
        // Same borrow, accumulate, evaluate and release sequence as getMargin, but the polynomial
        // is evaluated for its buying-power effect.
        MarginingPolynomialFactory poly = pool.getPolynomial();
        // Compute union polynomial
        accumulatePolynomial(poly, qty, loanAvailable, param, pricing, composite, coercedStrikeCalculator);
        // Compute BP effect
        double result = poly.getBPEffect(pricing, composite, coercedStrikeCalculator);
        pool.releasePolynomial(poly);
        return result;
    }

    public double getMaxQuantity(MarginableQuantities quantities, MarginingParameters param,
            MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        int count = composite.getComponentCount();
        LocalQuantitiesPool pool = LocalQuantitiesPool.getInstance();
        // Builds the quantities that one unit of this atom contributes, with zero loan and no
        // pricing, in a zeroed vector sized to the composite.
        MarginableQuantitiesFactory unit_vector = pool.getZeroQuantities(count);
        accumulateQuantities(unit_vector, 1, 0, param, null, composite, coercedStrikeCalculator);
        double result = Double.POSITIVE_INFINITY;
        // For each component the unit touches (|q| above MATH_EPS), -quantity/q is the number of
        // units that brings that component to zero, and the smallest such value is kept. A
        // quantity of 10 with a unit of -2 gives 5, and if no component is touched the result
        // stays positive infinity.
        for (int i = 0; i < count; i++) {
            double q = unit_vector.getCoercedComponentQuantity(i);
            if (Math.abs(q) > MarginingUtil.MATH_EPS)
                result = Math.min(result, -quantities.getCoercedComponentQuantity(i) / q);
        }
        // Released only after every read, because the vector belongs to the pool.
        pool.releaseQuantities(unit_vector);
        return result;
    }

    public double getMaxQuantity(MarginableQuantities quantities, MarginableComposite composite,
            CoercedStrikeCalculator coercedStrikeCalculator) {
        return getMaxQuantity(quantities, null, composite, coercedStrikeCalculator);
    }

    /**
     * Returns a {@code MarginingAtom} with the same margining and other strategy properties as this one,
     * but with the (potentially) reduced number of legs to describe them. By default, the method returns
     * {@code this} atom.
     */
    public MarginingAtomBase getReducedAtom(MarginingParameters param, MarginablePricing pricing,
                                            MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator) {
        // The default performs no reduction.
        return this;
    }

    /**************************************************************************************************
    // Other
    **************************************************************************************************/

    @Override
    public String getSpecificStrategyName(MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator) {
        // The default falls back to the generic strategy name.
        return getStrategyName();
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(getStrategyName());
        sb.append('[');
        // The visitor's first flag keeps a separator from being written before the first leg,
        // which produces text such as NAME[0, 3] from the component indices.
        acceptLegs(new LegsVisitor() {
            private boolean first = true;

            @Override
            public void visitLeg(int component_index) {
                if (first)
                    first = false;
                else
                    sb.append(", ");
                sb.append(component_index);
            }
        });
        sb.append(']');
        return sb.toString();
    }

    public String toVerboseString(final MarginableComposite composite) {
        final StringBuffer sb = new StringBuffer();
        sb.append(getStrategyName());
        sb.append('[');
        // Same layout as toString, but each leg is shown by the string form of its instrument in
        // the composite.
        acceptLegs(new LegsVisitor() {
            private boolean first = true;

            @Override
            public void visitLeg(int component_index) {
                if (first)
                    first = false;
                else
                    sb.append(", ");
                sb.append(composite.getMarginableInstrument(component_index));
            }
        });
        sb.append(']');
        return sb.toString();
    }

    public static double getCoercedStrikeDist(MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator, int index1, int index2)
    {
        final MarginableInstrument o1 = composite.getMarginableInstrument(index1);
        final MarginableInstrument o2 = composite.getMarginableInstrument(index2);

        // Signed strike distance: the first leg's option type factor times the strike difference,
        // so strikes 105 and 100 give 5 with a factor of 1 and -5 with a factor of -1.
        return o1.getMarginableInstrumentType().getOptionTypeFactor() *
            (o1.getCoercedStrike(coercedStrikeCalculator) - o2.getCoercedStrike(coercedStrikeCalculator));
    }
}
