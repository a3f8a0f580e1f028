package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginableQuantities;

/**
 * An immutable data object to correctly implement {@link MarginableQuantities} interface.
 */
public final class MarginableQuantitiesValue extends MarginableQuantitiesBase {

    private static final long serialVersionUID = -62068905162292198L;

    /**
     * Multiplier 1 makes the quantities equal to the source, and the loan starts at 0.
     */
    public MarginableQuantitiesValue(MarginableQuantities quantities) {
        super(quantities, 1);
    }
}
