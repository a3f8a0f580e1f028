/*
 * Holds an underlying symbol and a growable array of component instruments whose first count slots
 * are in use. Subclasses build on assign, add and clear to keep their own parallel data in step
 * with these components.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;

import java.io.Serializable;

public abstract class MarginableCompositeBase implements MarginableComposite, Serializable {
    private static final long serialVersionUID = 4480467875960031671L;

    protected static final MarginableInstrument[] EMPTY_OPTIONS = new MarginableInstrument[0];

    protected String symbol;
    protected int count;
    protected MarginableInstrument[] components = EMPTY_OPTIONS;

    protected MarginableCompositeBase() {
    }

    protected MarginableCompositeBase(MarginableComposite composite) {
        assign(composite);
    }

    public String getUnderlyingSymbol() {
        return symbol;
    }

    public int getComponentCount() {
        return count;
    }

    public MarginableInstrument getMarginableInstrument(int component_index) {
        return components[component_index];
    }

    protected void assign(MarginableComposite composite) {
        symbol = composite.getUnderlyingSymbol();
        int old_count = count;
        count = composite.getComponentCount();
        // The array is reused when large enough; then only the slots between the new and old
        // counts are nulled, so references to instruments no longer in use are released.
        if (count > components.length)
            components = new MarginableInstrument[count];
        else
            for (int i = count; i < old_count; i++)
                components[i] = null;
        for (int i = 0; i < count; i++)
            components[i] = composite.getMarginableInstrument(i);
    }

    protected void add(MarginableInstrument component) {
        if (count >= components.length) {
            // Grows by half with a floor of six: a capacity of 0 becomes 6, then 9, then 13.
            MarginableInstrument[] new_components = new MarginableInstrument[Math.max(6, components.length * 3 / 2)];
            System.arraycopy(components, 0, new_components, 0, count);
            components = new_components;
        }
        components[count++] = component;
    }

    protected void clear() {
        // Slots are nulled, not just count reset, so removed instruments can be garbage collected
        // while the array is kept for reuse.
        for (int i = 0; i < count; i++)
            components[i] = null;
        count = 0;
    }
}
