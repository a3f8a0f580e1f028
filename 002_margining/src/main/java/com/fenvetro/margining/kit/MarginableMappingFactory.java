/*
 * A hashed component set whose filling methods are public. Components are added by hash and
 * equality, so an instrument equal to one already present is not added again and keeps its first
 * index.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;

import java.util.Collection;

public class MarginableMappingFactory extends MarginableMappingBase {

    public MarginableMappingFactory() {
    }

    public MarginableMappingFactory(MarginableComposite composite) {
        super(composite);
    }

    // widening access
    public void assign(MarginableComposite composite) {
        super.assign(composite);
    }

    // widening access
    public void add(MarginableInstrument component) {
        // Returns without change when an equal instrument is already mapped, so count may stay the
        // same.
        super.add(component);
    }

    // widening access
    public void addAll(MarginableComposite composite) {
        // Since duplicates are skipped, the resulting count can be less than the sum of the
        // component counts added.
        super.addAll(composite);
    }

    // widening access
    public void addAllComposites(Collection<MarginableComposite> composites) {
        super.addAllComposites(composites);
    }

    // widening access
    public void clear() {
        super.clear();
    }
}
