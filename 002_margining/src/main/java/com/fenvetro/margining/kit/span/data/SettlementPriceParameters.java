package com.fenvetro.margining.kit.span.data;

/**
 * Holds decimal location, alignment, cvf and cab settings for settlement and strike prices of one
 * product. toString shows these but leaves out the strike fields.
 */
public class SettlementPriceParameters {
    public int decimalLocation;
    public String alignment;
    public int strikeDecimalLocation;
    public String strikeAlignment;
    public double cvf;
    public double cab;
    public String productLongName;

    @Override
    public String toString() {
        return
            "product=" + productLongName + 
            " decimal=" + decimalLocation +
            " alignment=" + alignment +
            " cab=" + cab +
            " cvf=" + cvf;
    }
}
