package com.fenvetro.margining;

/**
 * This class represents the trade buying power value of a {@link MarginingAtom atom} or portfolio
 * in the form
 * <pre>
 *     <i>a<sub>1</sub></i>*ILLEGAL_SHARES+<i>a<sub>0</sub></i>
 * </pre>
 * where a<sub>1</sub> is called <b>illegal_shares_coef</b> and a<sub>0</sub> is called <b>free_coef</b>.
 */
public class MarginingBPNumber implements Comparable {

    private double illegal_shares_coef; // a_1
    private double free_coef; // a_0

    /**
     * Constructor creates buying power coefficients representing the given bp effect value.
     * <pre>
     *     if bp effect has illegal shares then
     *          illegal_shares_coef = bp effect / ILLEGAL_SHARES
     *          free_coef = 0
     *     else
     *          illegal_shares_coef = 0
     *          free_coef = bp effect
     *     end if.
     * </pre>
     *
     * It is guaranteed in this case that a1*a0 = 0.
     *
     * @param free_coef bp effect value
     */
    public MarginingBPNumber(double free_coef) {
        // Splits the value exactly as assign does, so at most one of the two coefficients is
        // nonzero afterwards.
        assign(free_coef);
    }

    /**
     * Default constructor creates uninitialized object. It is useful for arrays.
     */
    public MarginingBPNumber() {}

    /**
     * Explicitly assigns this object from bp_effect number.
     * This "assign" works as in {@link #MarginingBPNumber(double) constructor}.
     *
     * @param bp_effect BP Effect number
     */
    public void assign(double bp_effect) {
        if (MarginingUtil.hasIllegalShares(bp_effect)) {
            // Division by a power of two is exact here, because inputs are at least EPS*2^513. For
            // example, assign(2^514) stores a1 = 2, and getBPEffect returns 2^514 again.
            illegal_shares_coef = bp_effect / MarginingUtil.ILLEGAL_SHARES;
            free_coef = 0;
        } else {
            illegal_shares_coef = 0;
            free_coef = bp_effect;
        }
    }

    /**
     * Copies both coefficients, so the a1*a0 = 0 split is kept only if other already has it.
     */
    public void assign(MarginingBPNumber other) {
        this.illegal_shares_coef = other.illegal_shares_coef;
        this.free_coef = other.free_coef;
    }

    public double getIllegalSharesCoef() {
        return illegal_shares_coef;
    }

    public void setIllegalSharesCoef(double illegal_shares_coef) {
        this.illegal_shares_coef = illegal_shares_coef;
    }

    public double getFreeCoef() {
        return free_coef;
    }

    public void setFreeCoef(double free_coef) {
        this.free_coef = free_coef;
    }

    public void addIllegalSharesCoef(double c) {
        illegal_shares_coef += c;
    }

    public void addFreeCoef(double c) {
        free_coef += c;
    }

    /**
     * Add other coefficients multiplied by multiplier to this coefficients.
     *
     * @param other other coefficients
     * @param multiplier multiplier
     * @return this coefficients
     */
    public MarginingBPNumber accumulate(MarginingBPNumber other, double multiplier) {
        // Plain linear combination, so the a1*a0 = 0 guarantee may no longer hold. Example: (1, 5)
        // accumulate (2, 3) with multiplier -1 gives (-1, 2).
        illegal_shares_coef += multiplier * other.illegal_shares_coef;
        free_coef += multiplier * other.free_coef;
        return this;
    }

    /**
     * Returns 'true' if <code>illegal_shares_coef</code> is <code>NaN</code>, or if it is negligible
     * (at most <code>MarginingUtil.EPS</code> in absolute value) and <code>free_coef</code> is <code>NaN</code>.
     *
     * @return 'true' if this number is NaN
     */
    public boolean isNaN() {
        // && binds tighter than ||. A NaN free_coef counts only when illegal_shares_coef is
        // negligible, since only then does free_coef decide the value.
        return Double.isNaN(illegal_shares_coef) || Math.abs(illegal_shares_coef) <= MarginingUtil.EPS && Double.isNaN(free_coef);
    }

    /**
     * Returns 'true' if <code>a<sub>1</sub></code> is large enough, e.g. <code>|a<sub>1</sub>| &gt; MarginingUtil.EPS</code>
     *
     * @return 'true' if <code>|a<sub>1</sub>| &gt; MarginingUtil.EPS</code>
     */
    public boolean hasIllegalShares() {
        // Written as !(x <= EPS) so that a NaN illegal_shares_coef also counts as having illegal
        // shares.
        return !(Math.abs(illegal_shares_coef) <= MarginingUtil.EPS);
    }

    /**
     * Returns bp effect.
     *
     * @return bp effect
     */
    public double getBPEffect() {
        // Inverse of assign. When a1 is negligible, any tiny a1 left by accumulation is dropped
        // and only free_coef is returned.
        return hasIllegalShares() ? illegal_shares_coef * MarginingUtil.ILLEGAL_SHARES : free_coef;
    }

    /**
     * Explains the sign of bp effect. It takes into account that sometimes after accumulation of tiny numbers
     * these numbers may not annulate each other.
     * <pre>
     *     <i>getSignum</i> = -2 // if <i><b>this</b>.isNaN()</i>
     *     <i>getSignum</i> = -1 // if <i><b>this</b></i> &lt; (-MarginingUtil.EPS)
     *     <i>getSignum</i> = 0 // if <i>|<b>this</b>|</i> &le; MarginingUtil.EPS
     *     <i>getSignum</i> = 1 // if <i><b>this</b></i> &gt; MarginingUtil.EPS
     * </pre>
     *
     * @return Signum value
     */
    public int getSignum() {
        // Must come first: NaN fails every comparison below and would otherwise fall through to 0.
        if (isNaN())
            return -2;

        // A significant illegal coefficient decides the sign on its own, whatever free_coef holds.
        if (illegal_shares_coef < -MarginingUtil.EPS)
            return -1;
        if (illegal_shares_coef > MarginingUtil.EPS)
            return 1;

        if (free_coef < -MarginingUtil.EPS)
            return -1;
        if (free_coef > MarginingUtil.EPS)
            return 1;

        return 0;
    }

    /**
     * Method allows to compare bp effect of orders represented by their coefficients.
     *
     * @return negative, zero or positive value as <code>this</code> is less than, equal to or greater than <code>other</code>
     */
    public int compareTo(Object other) {
        // Throws ClassCastException for non-MarginingBPNumber arguments.
        MarginingBPNumber o = (MarginingBPNumber) other;
        // Lexicographic: illegal_shares_coef dominates, and free_coef only breaks ties.
        int i = MarginingUtil.compareBPEffects(illegal_shares_coef, o.illegal_shares_coef);
        if (i != 0)
            return i;
        return MarginingUtil.compareBPEffects(free_coef, o.free_coef);
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof MarginingBPNumber))
            return false;

        MarginingBPNumber o = (MarginingBPNumber) other;
        // Bit-level equality via compareBPEffects: -0 and +0 differ, while NaN equals NaN.
        return MarginingUtil.compareBPEffects(illegal_shares_coef, o.illegal_shares_coef) == 0 &&
            MarginingUtil.compareBPEffects(free_coef, o.free_coef) == 0;
    }

    /**
     * Consistent with equals: equal numbers have identical bits, so they hash alike.
     */
    public int hashCode() {
        // Hashes the bits of both doubles; both signed zeros hash as zero.
        long temp = illegal_shares_coef != 0.0d ? Double.doubleToLongBits(illegal_shares_coef) : 0L;
        int result = (int) (temp ^ (temp >>> 32));
        temp = free_coef != 0.0d ? Double.doubleToLongBits(free_coef) : 0L;
        result = 29 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public String toString() {
        // The illegal part is printed only when exactly nonzero. free_coef is always printed.
        return (illegal_shares_coef != 0 ? "ILLEGAL*" + illegal_shares_coef + " + " : "") + free_coef;
    }
}
