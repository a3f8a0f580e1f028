package com.fenvetro.margining;

/**
 * Mapping from instrument to component index.
 */
public interface MarginableMapping extends MarginableComposite {
    /**
     * Maps an instrument to its row in the parallel quantity and price tables.
     */
    public int getComponentIndex(MarginableInstrument instrument);
}
