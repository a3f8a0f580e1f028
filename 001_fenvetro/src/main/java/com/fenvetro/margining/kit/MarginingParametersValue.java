/*
 * Snapshot copied at construction with no setters of its own; value() returns the same instance,
 * which a factory caches.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginingParameters;

public final class MarginingParametersValue extends MarginingParametersBase {

    private static final long serialVersionUID = 1430798490996899115L;

    public MarginingParametersValue(MarginingParameters mp) {
        super(mp);
    }

    @Override
    public MarginingParametersValue value() {
        return this;
    }
}
