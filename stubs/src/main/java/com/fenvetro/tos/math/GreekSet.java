/* Stand-in for the maker's outside library com.fenvetro.tos.math: greeks filled by an options model. */
package com.fenvetro.tos.math;

public class GreekSet {
    /** Change of the option price per unit change of the underlying price. */
    private double delta;

    public double getDelta() {
        return delta;
    }

    public void setDelta(double delta) {
        this.delta = delta;
    }
}
