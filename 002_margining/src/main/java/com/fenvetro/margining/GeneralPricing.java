/*
 * Looks up one price for a given underlying instrument.
 */
package com.fenvetro.margining;

/**
 * General pricing table.
 */
public interface GeneralPricing {
    double getPrice(MarginableInstrument forUnderlyingInstrument);
}
