/*
 * A position, meaning components each with a coerced quantity, that can be built, copied, zeroed,
 * merged from mapped quantities and cleared through public methods.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginablePosition;
import com.fenvetro.margining.MarginableQuantities;

public class MarginablePositionFactory extends MarginablePOBase implements MarginablePosition {
    private static final long serialVersionUID = -6813295498733996049L;

    public MarginablePositionFactory() {
    }

    public MarginablePositionFactory(MarginablePosition position) {
        // The position serves as both composite and quantities, and its two counts must be equal.
        super(position, position);
    }

    // widening access
    public void add(MarginableInstrument component, double coerced_quantity) {
        super.add(component, coerced_quantity);
    }

    // widening access
    public void assign(MarginablePosition position) {
        super.assign(position, position);
    }

    // widening access
    public void assignZero(MarginableComposite composite) {
        // Takes the components of composite with every quantity set to zero.
        super.assignZero(composite);
    }

    // widening access
    public void addMapped(MarginableMapping mapping, MarginableComposite composite, MarginableQuantities quantities, double multiplier) {
        // Adds quantities scaled by multiplier using mapping to place them; the components of this
        // position are not changed.
        super.addMapped(mapping, composite, quantities, multiplier);
    }

    // widening access
    public void clear() {
        super.clear();
    }
}
