/*
 * Holds the per-product inputs for risk arrays: price and volatility scan ranges keyed by contract
 * date, an extreme-move multiplier and covered fraction, a delta scaling factor and a tick size.
 * The fields are set by a constructor or by readContents and are then only read, since the class
 * has no setters. Every field is transient, so default Java field serialization writes none of
 * them. Instead, writeObject and readObject go through writeContents and readContents, which must
 * keep the same field order. SpanParameters stores these objects per product and calls writeInline
 * and readInline on them directly.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.io.IOUtil;
import com.fenvetro.margining.kit.span.data.ScanRange;
import com.fenvetro.qd.util.Decimal;
import com.fenvetro.tos.util.SymbolUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RiskArrayParameters implements Serializable {

    /**
     * The contract-date key "*". SpanParametersBuilder seeds its default price and volatility
     * ranges under this same literal key.
     */
    public final static String WILDCARD_CONTRACT_DATE = "*";

    private transient String productSymbol;
    private transient SpanRanges priceRangeByContractDate;
    private transient SpanRanges volatilityRangeByContractDate;
    private transient double extremeMoveMultiplier;
    private transient double extremeMoveCoveredFraction;
    private transient double deltaScalingFactor;
    /**
     * This is 1 whenever the six-argument constructor is used.
     */
    private transient int tickSize;

    /**
     * Returns the last two characters of a symbol that SymbolUtil accepts as a futures symbol; for
     * example, a symbol ending in "H5" gives "H5". Any symbol it rejects throws
     * IllegalArgumentException before any substring is taken.
     */
    public static String getFuturesContractDateCode(String symbol) {
        if(!SymbolUtil.isFuturesSymbol(symbol)) {
            throw new IllegalArgumentException("not futures: " + symbol);
        }
        return symbol.substring(symbol.length() - 2);
    }

    /**
     * Leaves every field at its default so that readContents can fill it in place.
     * SpanParameters.readContents creates its entries this way.
     */
    public RiskArrayParameters() {

    }

    /**
     * Delegates with a tick size of 1. SpanParametersBuilder.build uses this form, so parameters
     * it builds carry a tick size of 1.
     */
    public RiskArrayParameters(String productSymbol,
                               SpanRanges priceRangeByContractDate,
                               SpanRanges volatilityRangeByContractDate,
                               double extremeMoveMultiplier,
                               double extremeMoveCoveredFraction,
                               double deltaScalingFactor) {
        this(productSymbol, priceRangeByContractDate, volatilityRangeByContractDate,
                extremeMoveMultiplier, extremeMoveCoveredFraction, deltaScalingFactor, 1);
    }

    /**
     * The range objects are stored by reference, so later changes to a passed SpanRanges are seen
     * through this instance.
     */
    public RiskArrayParameters(String productSymbol,
                               SpanRanges priceRangeByContractDate,
                               SpanRanges volatilityRangeByContractDate,
                               double extremeMoveMultiplier,
                               double extremeMoveCoveredFraction,
                               double deltaScalingFactor,
                               int tickSize) {
        this.productSymbol = productSymbol;
        this.priceRangeByContractDate = priceRangeByContractDate;
        this.volatilityRangeByContractDate = volatilityRangeByContractDate;
        this.extremeMoveMultiplier = extremeMoveMultiplier;
        this.extremeMoveCoveredFraction = extremeMoveCoveredFraction;
        this.deltaScalingFactor = deltaScalingFactor;
        this.tickSize = tickSize;
    }

    public String getProductSymbol() {
        return productSymbol;
    }

    /**
     * Returns price scan ranges.
     */
    public SpanRanges getPriceRanges() {
        return priceRangeByContractDate;
    }

    /**
     * Substitutes ScanRange.ZERO_RANGE when SpanRanges.getValue returns null, so callers never get
     * null back. The range map itself must be non-null; otherwise this throws
     * NullPointerException, which happens after readContents reads a -1 marker for it.
     */
    public ScanRange getPriceRange(String contractDate) {
        ScanRange value = priceRangeByContractDate.getValue(contractDate);
        if(value != null) {
            return value;
        }
        return ScanRange.ZERO_RANGE;
    }

    /**
     * Delegates to SpanRanges.getMaxValue with no null check on the map.
     */
    public double getMaxPriceRange() {
        return priceRangeByContractDate.getMaxValue();
    }

    /**
     * Returns volatility scan ranges.
     */
    public SpanRanges getVolatilityRanges() {
        return volatilityRangeByContractDate;
    }

    /**
     * Uses the same ZERO_RANGE fallback as getPriceRange, applied to the volatility ranges.
     */
    public ScanRange getVolatilityRange(String contractDate) {
        ScanRange value = volatilityRangeByContractDate.getValue(contractDate);
        if(value != null) {
            return value;
        }
        return ScanRange.ZERO_RANGE;
    }

    public double getExtremeMoveMultiplier() {
        return extremeMoveMultiplier;
    }

    public double getExtremeMoveCoveredFraction() {
        return extremeMoveCoveredFraction;
    }

    public double getDeltaScalingFactor() {
        return deltaScalingFactor;
    }

    public int getTickSize() {
        return tickSize;
    }

    @Override
    public String toString() {
        return "RiskArrayParameters{" +
                "productSymbol='" + productSymbol + '\'' +
                ", priceRangeByContractDate=" + priceRangeByContractDate +
                ", volatilityRangeByContractDate=" + volatilityRangeByContractDate +
                ", extremeMoveMultiplier=" + extremeMoveMultiplier +
                ", extremeMoveCoveredFraction=" + extremeMoveCoveredFraction +
                ", deltaScalingFactor=" + deltaScalingFactor +
                ", tickSize=" + tickSize +
                '}';
    }

// EGEN: Generated code must not be included into javadoc.
/* EGEN */  private static final transient long serialVersionUID = 313646818483826901L;
/* EGEN */  public static void writeContents(ObjectOutputStream out, RiskArrayParameters self) throws IOException {
/* EGEN */      IOUtil.writeUTFString(out, self.productSymbol);
/* EGEN */      if (self.priceRangeByContractDate != null) {
/* EGEN */          out.writeByte(0);
                    // Byte 0 marks a present range map and byte -1 a null one. readContents only
                    // tests for -1 and then reads the inline ranges, so the marker and the ranges
                    // must stay in this order.
                    SpanRanges.writeInline(out, self.priceRangeByContractDate, true);
/* EGEN */      } else {
/* EGEN */          out.writeByte(-1);
/* EGEN */      }
/* EGEN */      if (self.volatilityRangeByContractDate != null) {
/* EGEN */          out.writeByte(0);
                    // The volatility ranges follow the price ranges with the same marker scheme.
                    // After them come the three doubles, each stored as a compact int via
                    // Decimal.compose, and then the tick size as a compact int.
                    SpanRanges.writeInline(out, self.volatilityRangeByContractDate, true);
/* EGEN */      } else {
/* EGEN */          out.writeByte(-1);
/* EGEN */      }
/* EGEN */      IOUtil.writeCompactInt(out, Decimal.compose(self.extremeMoveMultiplier));
/* EGEN */      IOUtil.writeCompactInt(out, Decimal.compose(self.extremeMoveCoveredFraction));
/* EGEN */      IOUtil.writeCompactInt(out, Decimal.compose(self.deltaScalingFactor));
/* EGEN */      IOUtil.writeCompactInt(out, self.tickSize);
/* EGEN */  }
/* EGEN */  private void writeObject(ObjectOutputStream out) throws IOException { writeContents(out, this); }
/* EGEN */  public static void writeInline(ObjectOutputStream out, RiskArrayParameters self, boolean checkClass) throws IOException {
/* EGEN */      if (checkClass && RiskArrayParameters.class != self.getClass()) {
/* EGEN */          throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
/* EGEN */      }
/* EGEN */      writeContents(out, self);
/* EGEN */  }
/* EGEN */  public static void readContents(ObjectInputStream in, RiskArrayParameters self) throws IOException, ClassNotFoundException {
/* EGEN */      self.productSymbol = IOUtil.readUTFString(in);
/* EGEN */      if (in.readByte() != -1) {
/* EGEN */          self.priceRangeByContractDate = new SpanRanges();
                    // Any marker other than -1 means the ranges are present. A fresh SpanRanges is
                    // created and filled in place, mirroring the order used by the writer.
                    SpanRanges.readInline(in, self.priceRangeByContractDate);
/* EGEN */      } else {
/* EGEN */          self.priceRangeByContractDate = null;
/* EGEN */      }
/* EGEN */      if (in.readByte() != -1) {
/* EGEN */          self.volatilityRangeByContractDate = new SpanRanges();
                    // The reads after this must match the writer's sequence of three composed
                    // doubles followed by the tick size; otherwise every later value in the stream
                    // is read out of place.
                    SpanRanges.readInline(in, self.volatilityRangeByContractDate);
/* EGEN */      } else {
/* EGEN */          self.volatilityRangeByContractDate = null;
/* EGEN */      }
/* EGEN */      self.extremeMoveMultiplier = Decimal.toDouble(IOUtil.readCompactInt(in));
/* EGEN */      self.extremeMoveCoveredFraction = Decimal.toDouble(IOUtil.readCompactInt(in));
/* EGEN */      self.deltaScalingFactor = Decimal.toDouble(IOUtil.readCompactInt(in));
/* EGEN */      self.tickSize = IOUtil.readCompactInt(in);
/* EGEN */  }
/* EGEN */  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException { readContents(in, this); }
/* EGEN */  public static void readInline(ObjectInputStream in, RiskArrayParameters self) throws IOException, ClassNotFoundException {
/* EGEN */      readContents(in, self);
/* EGEN */  }
/* EGEN */  private static long prepareFlags(RiskArrayParameters self) {
/* EGEN */      long flags = 0;
/* EGEN */      return flags;
/* EGEN */  }
/* EGEN */
// EGEN: Generated code End
}
