package com.fenvetro.margining;

import com.fenvetro.margining.impl.MarginingImpl;
import com.fenvetro.margining.kit.MarginingDissectionValue;
import com.fenvetro.margining.kit.MarginingPolynomialValue;

import java.util.Collection;

/**
 * This is an abstract class that provides access to Margining library.
 * A single instance of Margining cannot be used from different threads.
 * <p>
 * This library performs the calculation of margin-related functions for the portfolio.
 */
public abstract class Margining {

    /**
     * Taken from the jar manifest Implementation-Version, read once at class load.
     */
    private static final String VERSION;

    static {
        // getPackage may return null, for example when the class loader defines no package, so
        // both nulls fall back to "Unknown".
        Package pkg = Margining.class.getPackage();
        String ver = pkg == null ? null : pkg.getImplementationVersion();
        VERSION = ver == null ? "Unknown" : ver;
    }

    /**
     * Returns nice human-readable version string.
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * One instance per thread, because a single Margining instance must not be shared across
     * threads.
     */
    private static final ThreadLocal<Margining> LOCAL_INSTANCE = new ThreadLocal<Margining>();

    /**
     * Returns (or allocates) thread local Margining instance.
     */
    public static Margining getInstance(CoercedStrikeCalculator coercedStrikeCalculator) {
        // Lazily created on the first call in each thread. The calculator passed is used only
        // then; later calls on the same thread return the existing instance and ignore their
        // argument.
        if (LOCAL_INSTANCE.get() == null)
            LOCAL_INSTANCE.set(new MarginingImpl(coercedStrikeCalculator));
        // No synchronization needed: the check and the set touch only the current thread's slot.
        return LOCAL_INSTANCE.get();
    }

    /**
     * Regroups MarginablePosition and makes it to be unaccumulatable and immutable and represent MarginablePosition as MarginingPosition.
     *
     * @param parameters MarginingParameters which are used.
     * @param pricing Current prices and other scenario parameters.
     * @param position MarginablePosition that should be regrouped and represented as MarginingPosition.
     * @return Returns this object.
     */
    public abstract Margining regroupPosition(MarginingParameters parameters, MarginablePricing pricing, MarginablePosition position);

    /**
     * Regroups MarginableOrder and makes it to be unaccumulatable and immutable and represent MarginableOrder as MarginingOrder.
     *
     * @param parameters MarginingParameters which are used.
     * @param pricing Current prices and other scenario parameters.
     * @param order MarginableOrder that should be regrouped and represented as MarginingOrder.
     * @return Returns this object.
     */
    public abstract Margining regroupOrder(MarginingParameters parameters, MarginablePricing pricing, MarginableOrder order);

    /**
     * Regroups out-list and makes it accumulatable and represent list of MarginableOrders as MarginingCollection.
     *
     * @param parameters MarginingParameters which are used.
     * @param out Unaccumulatable list that is used for all regrouped objects. You can use same list in different Marginings.
     * @param positions MarginablePositions list that should be regrouped and represented as MarginingCollection. Called before orders.
     * @param orders MarginableOrders list that should be regrouped and represented as MarginingCollection. Called after positions.
     * @param pricing Current prices and other scenario parameters.
     * @return Returns this object.
     */
    public abstract Margining regroupCollection(MarginingParameters parameters, MarginableComposite out,
        MarginablePricing pricing, MarginablePosition positions, Collection orders);

    /**
     * Regroups MarginingCollection of atom without cross-reference,
     * so that dynamic TradeBuyingPower can be computed efficiently.
     * This method is more efficient than regroupCollection method
     * and the primary difference is in the fact that when there are
     * orders with several legs in a collection then the additional
     * structure is used to efficiently extract information about order
     * cost without taking all legs.
     *
     * @param parameters MarginingParameters which are used.
     * @param out Unaccumulatable list that is used for all regrouped objects. You can use same list in different Marginings.
     * @param pricing Current prices and other scenario parameters.
     * @param positions MarginablePositions list that should be regrouped and represented as MarginingCollection.
     * @param orders MarginableOrders list that should be regrouped and represented as MarginingCollection
     * @return Returns this object.
     */
    public abstract Margining regroupCollectionDTBP(MarginingParameters parameters, MarginableComposite out,
        MarginablePricing pricing, MarginablePosition positions, Collection orders);

    /**
     * Returns simplified version of result of the requested type.
     * @return Margining result
     */
    public abstract MarginingResult getResult(MarginingResultType type);

    /**
     * Returns simplified version of result represented as linear functions of prices.
     * @return Margining polynomial
     */
    public abstract MarginingPolynomialValue getPolynomial();

    /**
     * Returns simplified version of result represented as atom list with quantity factors.
     * @return Margining dissection
     */
    public abstract MarginingDissectionValue getDissection();

    /**
     * Returns trade buying power effect of prepared collection of positions and orders.
     * @return effect on buying power
     * @see MarginingParameters
     */
    public abstract double getBPEffect();

    /**
     * Returns intraday trade buying power effect of the step of prepared collection of positions and orders.
     * @return intraday effect on buying power
     * @see MarginingParameters
     */
    public abstract double getDTBPEffect();

    /**
     * Return polynomial that combines different trade buying power
     * effects (e.g. intraday, daytrading, etc) based on different
     * logic.
     *
     * @return polynomial with trade buying power coefficients
     */
    public abstract MarginingPolynomialValue getDTPolynomial();

    /**
     * Return margin amount of prepared collection of positions and orders.
     *
     * @return margin amount
     */
    public abstract double getMargin();

    /**
     * Returns shortest available expiration date of the underlying
     * @return shortest UDT
     */
    public abstract double getShortestUnderlying();

    /**
     * Returns longest available expiration date of the underlying
     * @return longest UDT
     */
    public abstract double getLongestUnderlying();

    /**
     * Returns equity of the account.
     * @return equity
     */
    public abstract double getEquity();

    /**
     * Returns liquidation threshold amount of the account.
     * @return liquidation threshold amount
     */
    public abstract double getLiquidationThreshold();
}
