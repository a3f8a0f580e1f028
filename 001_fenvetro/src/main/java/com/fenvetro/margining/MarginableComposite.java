/*
 * Exposes a composite as an underlying symbol plus instruments addressed by index.
 */
package com.fenvetro.margining;

public interface MarginableComposite {

    String getUnderlyingSymbol();

    int getComponentCount();

    MarginableInstrument getMarginableInstrument(int componentIndex);
}
