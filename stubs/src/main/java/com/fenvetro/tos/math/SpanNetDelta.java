/* Stand-in for the maker's outside library com.fenvetro.tos.math: SPAN net delta of one margining result. */
package com.fenvetro.tos.math;

/**
 * Positive is the gross long delta, negative the gross short delta stored as a negative number, position the net
 * delta of the position alone. Allocated starts at 0 and collects delta consumed by series spreads (+ for the
 * positive side, - for the negative side). NaN values mark a result that was not initialised.
 */
public class SpanNetDelta {
    private double positiveDelta;
    private double negativeDelta;
    private double positionDelta;
    private double allocatedDelta;

    public SpanNetDelta(double positiveDelta, double negativeDelta, double positionDelta) {
        this.positiveDelta = positiveDelta;
        this.negativeDelta = negativeDelta;
        this.positionDelta = positionDelta;
    }

    public double getPositiveDelta() {
        return positiveDelta;
    }

    public void setPositiveDelta(double positiveDelta) {
        this.positiveDelta = positiveDelta;
    }

    public double getNegativeDelta() {
        return negativeDelta;
    }

    public void setNegativeDelta(double negativeDelta) {
        this.negativeDelta = negativeDelta;
    }

    public double getPositionDelta() {
        return positionDelta;
    }

    public void setPositionDelta(double positionDelta) {
        this.positionDelta = positionDelta;
    }

    public double getAllocatedDelta() {
        return allocatedDelta;
    }

    public void setAllocatedDelta(double allocatedDelta) {
        this.allocatedDelta = allocatedDelta;
    }
}
