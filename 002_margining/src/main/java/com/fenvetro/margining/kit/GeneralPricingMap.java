/*
 * Keeps a price for each component of a hashed component set, stored by the same index that the
 * inherited mapping assigns. Lookups by instrument go through getComponentIndex and then read the
 * parallel pricing array. Adding and copying keep the pricing size equal to the component count.
 */
package com.fenvetro.margining.kit;

import com.fenvetro.margining.GeneralPricing;
import com.fenvetro.margining.MarginableInstrument;

/**
 * A mapped version of {@link com.fenvetro.margining.GeneralPricing}.
 * Use it for efficient calculations with performance-critical code.
 */
public class GeneralPricingMap extends MarginableMappingBase implements GeneralPricing {
	
    protected final MarginablePricingFactory pricing = new MarginablePricingFactory();

    public GeneralPricingMap() {
    }

    public GeneralPricingMap(GeneralPricingMap gpm) {
        assign(gpm);
    }

    public double getComponentPrice(int component_index) {
        return pricing.getComponentPrice(component_index);
    }

    public double getPrice(MarginableInstrument component) {
        int i = getComponentIndex(component);
        // An instrument that is not in the mapping gives NaN rather than an exception, so callers
        // must check with Double.isNaN.
        return i < 0 ? Double.NaN : pricing.getComponentPrice(i);
    }

    public void addWithPrice(MarginableInstrument component, double price) {
        // The inherited add skips an instrument equal to one already present, so the index lookup
        // below then finds the existing slot and the new price overwrites the old one.
        super.add(component);
        pricing.resize(getComponentCount());
        pricing.setComponentPrice(getComponentIndex(component), price);
    }

    public void assign(GeneralPricingMap gpm) {
        super.assign(gpm);
        int n = gpm.getComponentCount();
        // The prices are zeroed for n entries first, so every slot holds a defined value before it
        // is filled from gpm.
        pricing.initZero(n);
        for (int i = 0; i < n; i++) {
            MarginableInstrument instrument = gpm.getMarginableInstrument(i);
            pricing.setComponentPrice(getComponentIndex(instrument), gpm.getComponentPrice(i));
        }
    }
}
