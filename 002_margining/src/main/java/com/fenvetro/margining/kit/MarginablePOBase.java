/*
 * Pairs the inherited component array with a quantity object indexed the same way. Each assign and
 * add updates both, so quantity i always belongs to component i and the quantity object's size
 * follows count.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableMapping;
import com.fenvetro.margining.MarginableQuantities;
import com.fenvetro.margining.MarginingUtil;

// PO is a generic name for MarginableOrder and MarginablePosition.
public abstract class MarginablePOBase extends MarginableCompositeBase implements MarginableQuantities {
    private static final long serialVersionUID = -3916544281208754211L;

    /**
     * Owned by this object and reused across assign and clear rather than replaced.
     */
    protected final MarginableQuantitiesFactory quantities = new MarginableQuantitiesFactory();

    protected MarginablePOBase() {
    }

    protected MarginablePOBase(MarginableComposite composite, MarginableQuantities quantities) {
        assign(composite, quantities);
    }

    public double getCoercedComponentQuantity(int component_index) {
        return quantities.getCoercedComponentQuantity(component_index);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(symbol);
        for (int i = 0; i < count; i++) {
            double qty = getCoercedComponentQuantity(i);
            // Quantities no larger than MarginingUtil.EPS in magnitude are left out, so a
            // component held at zero does not show in the text.
            if (Math.abs(qty) > MarginingUtil.EPS) {
                sb.append("[");
                sb.append(qty).append(" ");
                sb.append(getMarginableInstrument(i));
                sb.append("]");
            }
        }
        return sb.toString();
    }

    protected void assign(MarginableComposite composite) {
        super.assign(composite);
        // Components copied without quantities get a zeroed quantity for each one.
        quantities.initZero(count);
    }

    protected void assign(MarginableComposite composite, MarginableQuantities quantities) {
        // The counts are checked before anything changes, so a mismatch leaves this object
        // untouched.
        if (composite.getComponentCount() != quantities.getComponentCount())
            throw new IllegalArgumentException("Composite and quantities shall have the same component count.");
        super.assign(composite);
        this.quantities.assign(quantities);
    }

    protected void assignZero(MarginableComposite composite) {
        super.assign(composite);
        quantities.initZero(composite.getComponentCount());
    }

    protected void addMapped(MarginableMapping mapping, MarginableComposite composite, MarginableQuantities quantities, double multiplier) {
        // Only quantities are changed here; the component array is left as it is.
        this.quantities.addMapped(mapping, composite, quantities, multiplier);
    }

    protected void add(MarginableInstrument component) {
        super.add(component);
        // The quantity store is resized first so that index count - 1 exists before it is written.
        quantities.resize(count);
        // Adding zero still creates the slot for the new component.
        quantities.addCoercedQuantity(count - 1, 0);
    }

    protected void add(MarginableInstrument component, double coerced_quantity) {
        super.add(component);
        quantities.resize(count);
        try {
            quantities.addCoercedQuantity(count - 1, coerced_quantity);
        } catch (IndexOutOfBoundsException e) {
            // The exception is rethrown with the quantity and this composite's text added, to show
            // which entry failed.
            throw new IndexOutOfBoundsException(e.getMessage() + ". Passed coerced quantity=" + coerced_quantity + ", MarginableComposite: " + this);
        }
    }

    protected void clear() {
        super.clear();
        quantities.clear();
    }
}
