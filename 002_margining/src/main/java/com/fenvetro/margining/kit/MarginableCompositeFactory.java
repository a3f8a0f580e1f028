/*
 * A concrete composite whose build and reset methods are public, so callers can fill it directly
 * instead of only reading it.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;

public class MarginableCompositeFactory extends MarginableCompositeBase {

    private static final long serialVersionUID = 7534003598356101029L;

    public MarginableCompositeFactory() {
    }

    public MarginableCompositeFactory(MarginableComposite composite) {
        super(composite);
    }

    // widening access
    public void assign(MarginableComposite composite) {
        super.assign(composite);
    }

    // widening access
    public void add(MarginableInstrument component) {
        super.add(component);
    }

    // widening access
    public void clear() {
        super.clear();
    }
}
