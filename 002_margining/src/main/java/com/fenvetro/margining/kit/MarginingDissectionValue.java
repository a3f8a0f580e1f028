package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginingDissection;

/**
 * Implementation of {@link MarginingDissection} with unmodifiable value semantics.
 * This implementation already has value semantics, so {@link #value()} returns <b>this</b>.
 */
public final class MarginingDissectionValue extends MarginingDissectionBase {
    private static final long serialVersionUID = -6980554380021179201L;

    public MarginingDissectionValue(MarginingDissection md) {
        super(md);
        // Swaps the parameters taken from md for their value() form, so that value() below can
        // return this without copying anything.
        parameters = parameters.value();
    }

    /**
     * Returns <b>this</b>.
     */
    @Override public MarginingDissectionValue value() {
        return this;
    }
}
