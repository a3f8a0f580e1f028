/*
 * Models a scan range as a value plus a quotation method, and getAdjustedRange turns it into an
 * amount: an ABSOLUTE range is used as it stands, while any other method scales it by a base
 * value. Instances compare by value. Both fields are transient and are written and read by hand
 * through writeContents and readContents.
 */
package com.fenvetro.margining.kit.span.data;

import com.fenvetro.margining.kit.span.ScanRangeQuotationMethod;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

public class ScanRange implements Serializable {
    private static final transient long serialVersionUID = 1013207682745370822L;
    /**
     * Both constants are ABSOLUTE, so ZERO_RANGE adjusts to 0 and NAN_RANGE to NaN for any base.
     */
    public static final transient ScanRange ZERO_RANGE = new ScanRange(0, ScanRangeQuotationMethod.ABSOLUTE);
    public static final transient ScanRange NAN_RANGE = new ScanRange(Double.NaN, ScanRangeQuotationMethod.ABSOLUTE);
    private transient double range;
    /**
     * This default makes the no-argument and one-argument constructors produce absolute ranges.
     */
    private transient ScanRangeQuotationMethod quotationMethod = ScanRangeQuotationMethod.ABSOLUTE;

    public ScanRange() {}
    public ScanRange(
        double range, ScanRangeQuotationMethod quotationMethod)
    {
        this.range = range;
        this.quotationMethod = quotationMethod;
    }

    public ScanRange(double range) {
        this.range = range;
    }

    public double getRawRange() {
        return this.range;
    }

    /**
     * For example, a range of 0.05 with a method other than ABSOLUTE and a base of 200 gives 10.0,
     * while an ABSOLUTE range of 5 gives 5 whatever the base. A null method takes the multiplying
     * branch.
     */
    public double getAdjustedRange(double baseValue) {
        return this.quotationMethod == ScanRangeQuotationMethod.ABSOLUTE
               ? this.range
               : this.range * baseValue;
    }

    public ScanRangeQuotationMethod getQuotationMethod() {
        return this.quotationMethod;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScanRange scanRange = (ScanRange) o;
        // Double.compare makes two NaN ranges equal, but treats 0.0 and -0.0 as different.
        return Double.compare(scanRange.range, range) == 0 &&
               quotationMethod == scanRange.quotationMethod;
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, quotationMethod);
    }

    @Override
    public String toString() {
        return "ScanRange{" +
               "range=" + range +
               ", quotationMethod=" + quotationMethod +
               '}';
    }


    //<editor-fold defaultstate="collapsed" desc="Generated methods">

    public static void writeContents(java.io.ObjectOutputStream out, ScanRange target) throws java.io.IOException {
        // The range is written first, then the method as an object, and readContents must read
        // them in this order.
        out.writeDouble(target.range);
        out.writeObject(target.quotationMethod);
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        writeContents(out, this);
    }

    public static void writeInline(java.io.ObjectOutputStream out, ScanRange target, boolean checkClass) throws java.io.IOException {
        if (checkClass && ScanRange.class != target.getClass()) throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
        writeContents(out, target);
    }

    public static void readContents(java.io.ObjectInputStream in, ScanRange target) throws java.io.IOException, java.lang.ClassNotFoundException {
        target.range = in.readDouble();
        target.quotationMethod = (ScanRangeQuotationMethod) in.readObject();
    }
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        readContents(in, this);
    }

    public static void readInline(java.io.ObjectInputStream in, ScanRange target) throws java.io.IOException, java.lang.ClassNotFoundException {
        readContents(in, target);
    }

    private static long prepareFlags(ScanRange target) {
        long flags = 0;
        return flags;
    }
    //</editor-fold>

}
