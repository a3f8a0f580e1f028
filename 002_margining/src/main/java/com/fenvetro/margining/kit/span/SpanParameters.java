/*
 * Bundles one margin parameter set: risk array parameters keyed by product symbol, combined
 * commodities keyed by their own key, and split allocation parameters. A private index from each
 * product to its combined commodity is derived in the constructor and again in readResolve,
 * because the index is never written to the stream. merge builds a new instance from two sets. It
 * rejects overlapping risk-array products but lets the argument's combined commodities replace
 * entries with the same key. All fields are transient, and writeObject and readObject delegate to
 * writeContents and readContents, which share one field order.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.io.IOUtil;
import com.fenvetro.margining.kit.span.splitallocation.ICESpanSplitAllocationParameters;
import com.fenvetro.margining.kit.span.splitallocation.ICESpanSplitAllocationRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({"unused", "MismatchedQueryAndUpdateOfCollection"})
public class SpanParameters implements Serializable {

    /**
     * Creation time in milliseconds.
     */
    private transient long timestamp = System.currentTimeMillis();
    // This map is a copy made in the constructor, so later changes to the caller's map do not
    // reach it. The getters, however, hand out this map directly.
    private transient HashMap<String, RiskArrayParameters> riskArrayParameters;
    private transient HashMap<String, CombinedCommodity> combinedCommodities;
    private transient ICESpanSplitAllocationParameters splitAllocationParameters;

    // This index is derived and never serialized. It is rebuilt from combinedCommodities and does
    // not follow changes made later through getCombinedCommodities.
    private transient Map<String, CombinedCommodity> product2CombinedCommodity;

    // Leaves all maps null and only the timestamp set. The maps must be filled, for example by
    // readContents, before any lookup works.
    public SpanParameters() {

    }

    public SpanParameters(
            Map<String, RiskArrayParameters> riskArrayParameters,
            Map<String, CombinedCommodity> combinedCommodities
    ) {
        // Passes an empty record list, so split allocation parameters exist but hold no records.
        this(riskArrayParameters, combinedCommodities, Collections.emptyList());
    }

    public SpanParameters(
            Map<String, RiskArrayParameters> riskArrayParameters,
            Map<String, CombinedCommodity> combinedCommodities,
            Collection<ICESpanSplitAllocationRecord> splitAllocationRecords
    ) {
        this(riskArrayParameters, combinedCommodities, new ICESpanSplitAllocationParameters(splitAllocationRecords));
    }

    public SpanParameters(
            Map<String, RiskArrayParameters> riskArrayParameters,
            Map<String, CombinedCommodity> combinedCommodities,
            ICESpanSplitAllocationParameters splitAllocationParameters) {
        // These are shallow copies: the RiskArrayParameters and CombinedCommodity values are still
        // shared with the caller.
        this.riskArrayParameters = new HashMap<>(riskArrayParameters);
        this.combinedCommodities = new HashMap<>(combinedCommodities);
        // Built from the argument map, which has the same entries as the copy made just above.
        product2CombinedCommodity = mapProductsToCombinedCommodities(combinedCommodities);
        this.splitAllocationParameters = splitAllocationParameters;
    }

    // Returns null for a product that belongs to no combined commodity.
    public CombinedCommodity getCombinedCommodityByProduct(String productSymbol) {
        return product2CombinedCommodity.get(productSymbol);
    }

    public RiskArrayParameters getRiskArrayParameters(String productSymbol) {
        return riskArrayParameters.get(productSymbol);
    }

    public Map<String, CombinedCommodity> getCombinedCommodities() {
        return combinedCommodities;
    }

    public Map<String, RiskArrayParameters> getAllRiskArrayParameters() {
        return riskArrayParameters;
    }

    public ICESpanSplitAllocationParameters getSplitAllocationParameters() {
        return splitAllocationParameters;
    }

    // Returns a new instance whose timestamp is the time of the merge, not that of either input.
    // The maps of both inputs stay unchanged. It throws IllegalArgumentException if both sets hold
    // risk array parameters for the same product, while clashing combined-commodity keys keep p's
    // value. Merging of the split allocation parameters is left to
    // ICESpanSplitAllocationParameters.merge.
    public SpanParameters merge(SpanParameters p) {
        Map<String, RiskArrayParameters> newRiskArrayParameters = mergeRiskArrayParameters(p);
        Map<String, CombinedCommodity> newCombinedCommodities = mergeCombinedCommodities(p);
        ICESpanSplitAllocationParameters newSplitAllocationParameters = splitAllocationParameters.merge(
                p.getSplitAllocationParameters());
        return new SpanParameters(newRiskArrayParameters, newCombinedCommodities, newSplitAllocationParameters);
    }

    /**
     * Returns long timestamp value.
     */
    public long getRawTimestamp() {
        return timestamp;
    }

    // Inverts the commodity-to-products relation so that each listed product maps to its
    // commodity. If product P appears in commodities A and B, P ends up mapped to whichever of the
    // two HashMap iteration visits second, and a message is printed.
    private static Map<String, CombinedCommodity> mapProductsToCombinedCommodities(
            Map<String, CombinedCommodity> combinedCommodities) {
        Map<String, CombinedCommodity> result = new HashMap<>();
        for (CombinedCommodity cc : combinedCommodities.values()) {
            for (String p : cc.getProducts()) {
                if (result.put(p, cc) != null) {
                    System.out.println("Product " + p + " pertains to more than one combined commodity.");
                }
            }
        }
        return result;
    }

    // Starts from a copy of this instance's entries and adds p's, so disjoint sets of 3 and 2
    // products give 5 entries. A duplicate key throws. A key whose existing value is null is not
    // detected, because put also returns null in that case.
    private Map<String, RiskArrayParameters> mergeRiskArrayParameters(SpanParameters p) {
        Map<String, RiskArrayParameters> newRiskArrayParameters = new HashMap<>(riskArrayParameters);
        for (Map.Entry<String, RiskArrayParameters> e : p.riskArrayParameters.entrySet()) {
            if (newRiskArrayParameters.put(e.getKey(), e.getValue()) != null) {
                throw new IllegalArgumentException("Span parameters intersect for " + e.getKey() + " product.");
            }
        }
        return newRiskArrayParameters;
    }

    // Overlaps are tolerated here: p's commodity replaces this instance's under the same key with
    // only a printed message. The new instance's product index is therefore built from p's
    // version.
    private Map<String, CombinedCommodity> mergeCombinedCommodities(SpanParameters p) {
        Map<String, CombinedCommodity> newCombinedCommodities = new HashMap<>(combinedCommodities);
        for (Map.Entry<String, CombinedCommodity> e : p.combinedCommodities.entrySet()) {
            CombinedCommodity replacedCommodity = newCombinedCommodities.put(e.getKey(), e.getValue());
            if (replacedCommodity != null) {
                System.out.println("Span parameters intersect for " +
                        e.getKey() + " combined commodity.");
            }
        }
        return newCombinedCommodities;
    }

    // Called by deserialization after readObject to restore the transient product index. Without
    // it, getCombinedCommodityByProduct would throw NullPointerException on a deserialized
    // instance. combinedCommodities must be non-null, which means the stream must not carry a -1
    // size for it.
    protected Object readResolve() throws ObjectStreamException {
        product2CombinedCommodity = mapProductsToCombinedCommodities(combinedCommodities);
        return this;
    }

// EGEN: Generated code must not be included into javadoc.
/* EGEN */  private static final transient long serialVersionUID = -3710527249303133214L;
/* EGEN */  public static void writeContents(ObjectOutputStream out, SpanParameters self) throws IOException {
/* EGEN */      IOUtil.writeCompactLong(out, self.timestamp);
/* EGEN */      if (self.riskArrayParameters != null) {
/* EGEN */          IOUtil.writeCompactInt(out, self.riskArrayParameters.size());
                    // Each entry is written as its key string, then byte 0 and the inline
                    // RiskArrayParameters, or byte -1 for a null value. The count written before
                    // the entries tells readContents how many to read, and a null map is written
                    // as a count of -1.
                    for(Iterator<Map.Entry<String, RiskArrayParameters>> riskArrayParameterEntryIterator = self.riskArrayParameters.entrySet().iterator(); riskArrayParameterEntryIterator.hasNext();) {
                        String riskArrayParameterKey = null;
                        RiskArrayParameters riskArrayParameterValue = null;
                        final Map.Entry<String, RiskArrayParameters> riskArrayParameterEntry = riskArrayParameterEntryIterator.next();
                        riskArrayParameterKey = riskArrayParameterEntry.getKey();
                        riskArrayParameterValue = riskArrayParameterEntry.getValue();
/* EGEN */              IOUtil.writeUTFString(out, riskArrayParameterKey);
                        if (riskArrayParameterValue != null) {
/* EGEN */                  out.writeByte(0);
                            // Passing checkClass as true makes writeInline throw
                            // UnsupportedOperationException for a subclass instance, because the
                            // reader always recreates plain RiskArrayParameters.
                            RiskArrayParameters.writeInline(out, riskArrayParameterValue, true);
/* EGEN */              } else {
/* EGEN */                  out.writeByte(-1);
/* EGEN */                  }
/* EGEN */          }
/* EGEN */      } else {
/* EGEN */          IOUtil.writeCompactInt(out, -1);
/* EGEN */      }
/* EGEN */      if (self.combinedCommodities != null) {
/* EGEN */          IOUtil.writeCompactInt(out, self.combinedCommodities.size());
                    for(Iterator<Map.Entry<String, CombinedCommodity>> combinedCommodityEntryIterator = self.combinedCommodities.entrySet().iterator(); combinedCommodityEntryIterator.hasNext();) {
                        String combinedCommodityKey = null;
                        CombinedCommodity combinedCommodityValue = null;
                        final Map.Entry<String, CombinedCommodity> combinedCommodityEntry = combinedCommodityEntryIterator.next();
                        combinedCommodityKey = combinedCommodityEntry.getKey();
                        combinedCommodityValue = combinedCommodityEntry.getValue();
/* EGEN */              IOUtil.writeUTFString(out, combinedCommodityKey);
                        // Combined commodities use standard Java object serialization rather than
                        // an inline format, so CombinedCommodity must itself be serializable.
                        out.writeObject(combinedCommodityValue);
/* EGEN */          }
/* EGEN */      } else {
/* EGEN */          IOUtil.writeCompactInt(out, -1);
/* EGEN */      }
/* EGEN */      out.writeObject(self.splitAllocationParameters);
/* EGEN */  }
/* EGEN */  private void writeObject(ObjectOutputStream out) throws IOException { writeContents(out, this); }
/* EGEN */  public static void writeInline(ObjectOutputStream out, SpanParameters self, boolean checkClass) throws IOException {
/* EGEN */      if (checkClass && SpanParameters.class != self.getClass()) {
/* EGEN */          throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
/* EGEN */      }
/* EGEN */      writeContents(out, self);
/* EGEN */  }
/* EGEN */  public static void readContents(ObjectInputStream in, SpanParameters self) throws IOException, ClassNotFoundException {
/* EGEN */      self.timestamp = IOUtil.readCompactLong(in);
/* EGEN */      int riskArrayParameterSize = IOUtil.readCompactInt(in);
/* EGEN */      if (riskArrayParameterSize != -1) {
/* EGEN */          self.riskArrayParameters = new HashMap<>();
/* EGEN */          for (int riskArrayParameterIndex = 0; riskArrayParameterIndex < riskArrayParameterSize; riskArrayParameterIndex++) {
/* EGEN */              String riskArrayParameterKey = null;
                        // Mirrors the writer: first the key, then the presence byte. Any byte
                        // other than -1 means a RiskArrayParameters follows, which is filled in
                        // place on a no-arg instance.
                        riskArrayParameterKey = IOUtil.readUTFString(in);
                        RiskArrayParameters riskArrayParameterValue = null;
                        if (in.readByte() != -1) {
                            riskArrayParameterValue = new RiskArrayParameters();
                            RiskArrayParameters.readInline(in, riskArrayParameterValue);
/* EGEN */              } else {
                            // A null value is stored under its key, so getRiskArrayParameters can
                            // return null for a key that is present.
                            riskArrayParameterValue = null;
/* EGEN */              }
/* EGEN */              self.riskArrayParameters.put(riskArrayParameterKey, riskArrayParameterValue);
/* EGEN */          }
/* EGEN */      } else {
/* EGEN */      }
/* EGEN */      int combinedCommoditySize = IOUtil.readCompactInt(in);
/* EGEN */      if (combinedCommoditySize != -1) {
/* EGEN */          self.combinedCommodities = new HashMap<>();
/* EGEN */          for (int combinedCommodityIndex = 0; combinedCommodityIndex < combinedCommoditySize; combinedCommodityIndex++) {
/* EGEN */              String combinedCommodityKey = null;
                        // The cast throws ClassCastException if the stream object is not a
                        // CombinedCommodity. A count of -1 leaves combinedCommodities null, and
                        // readResolve then cannot index it.
                        combinedCommodityKey = IOUtil.readUTFString(in);
                        CombinedCommodity combinedCommodityValue = null;
                        combinedCommodityValue = (CombinedCommodity)in.readObject();
/* EGEN */              self.combinedCommodities.put(combinedCommodityKey, combinedCommodityValue);
/* EGEN */          }
/* EGEN */      } else {
/* EGEN */      }
/* EGEN */      self.splitAllocationParameters = (ICESpanSplitAllocationParameters) in.readObject();
/* EGEN */  }
/* EGEN */  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException { readContents(in, this); }
/* EGEN */  public static void readInline(ObjectInputStream in, SpanParameters self) throws IOException, ClassNotFoundException {
/* EGEN */      readContents(in, self);
/* EGEN */  }
/* EGEN */  private static long prepareFlags(SpanParameters self) {
/* EGEN */      long flags = 0;
/* EGEN */      return flags;
/* EGEN */  }
/* EGEN */
// EGEN: Generated code End
}
