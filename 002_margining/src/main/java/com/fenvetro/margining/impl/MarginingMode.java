/*
 * Type-safe set of four margining mode constants, each created once through the private
 * constructor so that instances can be compared by identity; toString returns the constant's name.
 */
package com.fenvetro.margining.impl;

/**
 * Internal flag for order-by-order margining mode.
 */
class MarginingMode {
    public static final MarginingMode NO_RESULT = new MarginingMode("NO_RESULT");
    public static final MarginingMode OBP = new MarginingMode("OBP");
    public static final MarginingMode DTBP = new MarginingMode("DTBP");
    public static final MarginingMode SHORT = new MarginingMode("SHORT");

    private final String name;

    private MarginingMode(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
