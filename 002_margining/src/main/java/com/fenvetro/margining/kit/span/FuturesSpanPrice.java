/*
 * Holds a SPAN price for one futures contract, keyed by its symbol, and matches it to an
 * instrument by case-insensitive symbol equality; the option subclass overrides that match and
 * reuses the futures and price fields.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.tos.qdext.DoubleFormat;

import java.io.Serializable;

public class FuturesSpanPrice implements Serializable {
    private static final long serialVersionUID = 2861800714340850606L;

    protected String futures;
    protected double price;
    protected boolean priceConverted;

    public String getFutures() {
        return futures;
    }

    public void setFutures(String futures) {
        this.futures = futures;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public boolean isPriceConverted() {
        return priceConverted;
    }

    public void setPriceConverted(boolean priceConverted) {
        this.priceConverted = priceConverted;
    }

    public boolean isPriceForInstrument(MarginableInstrument instrument) {
        // A null instrument yields false; futures must already be set, because it is dereferenced
        // here.
        return instrument != null && futures.equalsIgnoreCase(instrument.getSymbol());
    }

    @Override
    public String toString() {
        return price != 0 ? futures + " " + DoubleFormat.PRICE.format(price) : "Futures [" + futures + "] will use minimal price increment";
    }
}
