/*
 * Represents a margining result as a list of entries, each pairing an atom with the quantity it is
 * held at and its available loan, all evaluated under one parameters object. Every margin figure
 * is computed the same way: a polynomial is borrowed from the pool, each entry adds its atom's
 * contribution, and the polynomial is evaluated and then released. The three parallel arrays share
 * one index and only their first count entries are in use, and assign copies another dissection
 * into them.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.MarginingAtom;
import com.fenvetro.margining.MarginingBPNumber;
import com.fenvetro.margining.MarginingDissection;
import com.fenvetro.margining.MarginingParameters;
import com.fenvetro.margining.MarginingPolynomialAccumulator;
import com.fenvetro.margining.MarginingResultType;

import java.io.Serializable;

/**
 * The partial implementation of {@code MarginingDissection} interface with serializable behavior.
 */
public abstract class MarginingDissectionBase implements MarginingDissection, Serializable {

    private static final long serialVersionUID = 2711075066804429680L;

    /**
     * Shared empty arrays let a new instance start without allocating, and capacity is added only
     * when entries are stored.
     */
    protected static final double[] EMPTY_DOUBLES = new double[0];
    protected static final MarginingAtom[] EMPTY_STRATEGIES = new MarginingAtom[0];

    /**
     * Starts with default parameters until assign or a subclass replaces them.
     */
    protected MarginingParameters parameters = MarginingParametersValues.DEFAULT;
    protected int count;
    protected double[] quantities = EMPTY_DOUBLES;
    protected double[] loanAvailability = EMPTY_DOUBLES;
    /**
     * Entry i uses quantities[i], loanAvailability[i] and atoms[i] together, and all three arrays
     * are kept the same length.
     */
    protected MarginingAtom[] atoms = EMPTY_STRATEGIES;

    protected MarginingDissectionBase() {}

    protected MarginingDissectionBase(MarginingDissection md) {
        assign(md);
    }

    /**************************************************************************************************
    // Methods for margining computations
    **************************************************************************************************/

    @Override
    public void accumulatePolynomial(MarginingPolynomialAccumulator acc, MarginablePricing pricing,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Every atom adds to the same accumulator, so the result is the combined polynomial for
        // the whole dissection under the shared parameters.
        for (int i = 0; i < count; i++)
            atoms[i].accumulatePolynomial(acc, quantities[i], loanAvailability[i], parameters,
                pricing, composite, coercedStrikeCalculator);
    }

    public void accumulatePolynomialInRange(int from_index, int to_index, MarginingPolynomialAccumulator acc,
        MarginablePricing pricing, MarginableComposite composite,
        CoercedStrikeCalculator coercedStrikeCalculator, double multiplier)
    {
        // Covers entries from from_index up to but not including to_index and scales both quantity
        // and loan by multiplier. A range of 2 to 5 with multiplier 0.5 adds half of entries 2, 3
        // and 4.
        for (int i = from_index; i < to_index; i++)
            atoms[i].accumulatePolynomial(acc, quantities[i] * multiplier, loanAvailability[i] * multiplier,
                parameters, pricing, composite, coercedStrikeCalculator);
    }

    @Override
    public void accumulateBPEffect(MarginingBPNumber acc, MarginablePricing pricing, MarginableComposite composite,
            CoercedStrikeCalculator coercedStrikeCalculator, double multiplier) {
        // The multiplier is not applied during accumulation; it is passed to the combined
        // polynomial's own accumulateBPEffect, which adds into acc.
        LocalPolynomialsPool pool = LocalPolynomialsPool.getInstance();
        MarginingPolynomialFactory poly = pool.getPolynomial();
        accumulatePolynomial(poly, pricing, composite, coercedStrikeCalculator);
        poly.accumulateBPEffect(acc, pricing, composite, coercedStrikeCalculator, multiplier);
        pool.releasePolynomial(poly);
    }

    @Override
    public MarginingPolynomialValue getPolynomialValue(MarginablePricing pricing, MarginableComposite composite,
                                                       CoercedStrikeCalculator coercedStrikeCalculator) {
        LocalPolynomialsPool pool = LocalPolynomialsPool.getInstance();
        MarginingPolynomialFactory poly = pool.getPolynomial();
        accumulatePolynomial(poly, pricing, composite, coercedStrikeCalculator);
        // The value is taken while the borrowed polynomial is still held, before it goes back to
        // the pool.
        MarginingPolynomialValue result = poly.value();
        pool.releasePolynomial(poly);
        return result;
    }

    @Override
    public double getBPEffect(MarginablePricing pricing, MarginableComposite composite,
            CoercedStrikeCalculator coercedStrikeCalculator) {
        LocalPolynomialsPool pool = LocalPolynomialsPool.getInstance();
        MarginingPolynomialFactory poly = pool.getPolynomial();
        accumulatePolynomial(poly, pricing, composite, coercedStrikeCalculator);
        double result = poly.getBPEffect(pricing, composite, coercedStrikeCalculator);
        pool.releasePolynomial(poly);
        return result;
    }

    public double getBPEffectInRange(int from_index, int to_index, MarginablePricing pricing,
        MarginableComposite composite, CoercedStrikeCalculator coercedStrikeCalculator)
    {
        // Buying-power effect of only the entries in the half-open range, at their stored
        // quantities (multiplier 1).
        LocalPolynomialsPool pool = LocalPolynomialsPool.getInstance();
        MarginingPolynomialFactory poly = pool.getPolynomial();
        accumulatePolynomialInRange(from_index, to_index, poly, pricing, composite, coercedStrikeCalculator, 1);
        double result = poly.getBPEffect(pricing, composite, coercedStrikeCalculator);
        pool.releasePolynomial(poly);
        return result;
    }

    @Override
    public double getMargin(MarginablePricing pricing, MarginableComposite composite,
            CoercedStrikeCalculator coercedStrikeCalculator) {
        LocalPolynomialsPool pool = LocalPolynomialsPool.getInstance();
        MarginingPolynomialFactory poly = pool.getPolynomial();
        accumulatePolynomial(poly, pricing, composite, coercedStrikeCalculator);
        double result = poly.getMargin(pricing, composite, coercedStrikeCalculator);
        pool.releasePolynomial(poly);
        return result;
    }

    @Override
    public double getEquity(MarginablePricing pricing, MarginableComposite composite,
                            CoercedStrikeCalculator coercedStrikeCalculator) {
        LocalPolynomialsPool pool = LocalPolynomialsPool.getInstance();
        MarginingPolynomialFactory poly = pool.getPolynomial();
        accumulatePolynomial(poly, pricing, composite, coercedStrikeCalculator);
        double result = poly.getEquity(pricing, composite, coercedStrikeCalculator);
        pool.releasePolynomial(poly);
        return result;
    }

    @Override
    public double getLiquidationThreshold(MarginablePricing pricing, MarginableComposite composite,
            CoercedStrikeCalculator coercedStrikeCalculator) {
        // As in getMargin and getEquity, the whole dissection is combined first and the threshold
        // is read from that single polynomial.
        LocalPolynomialsPool pool = LocalPolynomialsPool.getInstance();
        MarginingPolynomialFactory poly = pool.getPolynomial();
        accumulatePolynomial(poly, pricing, composite, coercedStrikeCalculator);
        double result = poly.getLiquidationThreshold(pricing, composite, coercedStrikeCalculator);
        pool.releasePolynomial(poly);
        return result;
    }

    /**************************************************************************************************
    // Margining result functionality
    **************************************************************************************************/

    @Override
    public MarginingResultType getType() {
        // Marks this result as a dissection for callers that branch on result type.
        return MarginingResultType.DISSECTION;
    }

    @Override
    public MarginingParameters getParameters() {
        return parameters;
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public double getQuantity(int index) {
        // The accessors index the arrays directly, so valid indices run from 0 to size()-1.
        return quantities[index];
    }

    @Override
    public double getLoanAvailable(int index) {
        return loanAvailability[index];
    }

    @Override
    public MarginingAtom getAtom(int index) {
        return atoms[index];
    }

    /**************************************************************************************************
    // Other
    **************************************************************************************************/

    @Override
    public String toString() {
        // Writes each entry as quantity*atom, e.g. [2.0*NAME[0, 1], 1.0*NAME[2]], using each
        // atom's own toString.
        final StringBuffer sb = new StringBuffer();
        sb.append('[');
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(quantities[i]);
            sb.append("*");
            sb.append(atoms[i]);
        }
        sb.append(']');
        return sb.toString();
    }

    protected void assign(MarginingDissection md) {
        this.parameters = md.getParameters();
        int old_count = this.count;
        this.count = md.size();
        // Capacity is tested against atoms.length alone, which works because the three arrays
        // always share one length; fresh arrays replace the old ones outright.
        if (count > atoms.length) {
            quantities = new double[count];
            loanAvailability = new double[count];
            atoms = new MarginingAtom[count];
        } else {
            // When arrays are reused, atom slots between the new and the old count are nulled so
            // dropped atoms are not kept reachable. An old count of 5 and a new count of 3 clear
            // slots 3 and 4.
            for (int i = count; i < old_count; i++)
                atoms[i] = null;
        }
        // Stores the atom objects and parameters that md returns as they are, alongside its
        // quantities and loans.
        for (int i = 0; i < count; i++) {
            quantities[i] = md.getQuantity(i);
            loanAvailability[i] = md.getLoanAvailable(i);
            atoms[i] = md.getAtom(i);
        }
    }
}
