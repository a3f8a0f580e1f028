/*
 * Holds scan ranges keyed by contract-month spans, ordered the SpanRange way (the full wildcard
 * range first, then by start id), and finds the scan range that applies to a contract. Ranges
 * built from strings or per-month data are normalized by a sweep. getIdsToRangeEndsMergedMap turns
 * original and override ranges into endpoint events keyed by comparable ids, and mergeSpanRanges
 * walks those ids in ascending order to emit ranges without overlap that run from the wildcard
 * start to the wildcard end. The same event map drives isSameQuotationMethod and
 * isOverrideValueGreater. writeContents and readContents define a compact binary form that Java
 * serialization reaches through writeObject and readObject.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.io.IOUtil;
import com.fenvetro.margining.kit.span.data.ScanRange;
import com.fenvetro.util.InvalidFormatException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * The <code>SpanRanges</code> contains tree map of span ranges associated with the
 * scan ranges.
 */
public class SpanRanges implements Serializable {

    /**
     * Shared empty instance, passed as the override side of mergeSpanRanges so that a merge only
     * normalizes the original ranges.
     */
    public static final transient SpanRanges EMPTY_RANGES = new SpanRanges();

    private static final transient long serialVersionUID = 7250713377533586177L;

    /**
     * Internal tree map of scan ranges associated with span ranges.
     */
    private transient TreeMap<SpanRange,ScanRange> ranges;

    /**
     * When mergeRanges is false the caller's map itself becomes the backing map, unchanged; when
     * true it is replaced by the normalized result of merging with no overrides.
     */
    public SpanRanges(TreeMap<SpanRange,ScanRange> values, boolean mergeRanges) {
        ranges = values;
        if (mergeRanges)
            ranges = mergeSpanRanges(this, EMPTY_RANGES);
    }

    // ---------------------- construction and modification ----------------------

    /**
     * Creates span ranges map.
     */
    public SpanRanges() {
        ranges = new TreeMap<>();
    }

    public SpanRanges(Map<String, ScanRange> data) {
        this();
        // A wildcard key wins outright: every other key in the data is ignored and the result is
        // the single full wildcard range.
        if (data.containsKey(SpanRange.WILDCARD))
            ranges.put(SpanRange.WILDCARD_RANGE, data.get(SpanRange.WILDCARD));
        else {
            // Each key becomes a one-month range. The merge then extends every month up to the
            // next month's start, extends the first back to the wildcard start and the last to the
            // wildcard end, and joins neighbours with equal raw ranges. For example, ids 100=2.0,
            // 103=2.0 and 105=3.0 become [wildcard, 104]=2.0 and [105, wildcard]=3.0.
            for (Map.Entry<String, ScanRange> entry : data.entrySet())
                ranges.put(new SpanRange(entry.getKey(), entry.getKey()), entry.getValue());

            //normalize spans
            ranges = mergeSpanRanges(this, EMPTY_RANGES);
        }
    }

    /**
     * Parses entries separated by ";" in the form value=range, where range is "*" or start-end.
     * For example, "1.5P=A-B" gives a percentage scan range of 1.5 over the span parsed from A to
     * B. Malformed numbers or missing parts are rethrown as InvalidFormatException.
     */
    public static SpanRanges valueOf(String s, boolean merge) {
        try {
            TreeMap<SpanRange, ScanRange> ranges = new TreeMap<>();
            String[] rngs = s.split(";");
            for (String range : rngs) {
                // value, range
                String[] v = range.split("=");
                // value
                String scanRangeStr = v[0];
                ScanRangeQuotationMethod quotationMethod = ScanRangeQuotationMethod.ABSOLUTE;
                // A trailing "P" marks a percentage quotation; without it the value is absolute.
                if (scanRangeStr.endsWith("P")) {
                    quotationMethod = ScanRangeQuotationMethod.PERCENTAGE;
                    scanRangeStr = scanRangeStr.substring(0, scanRangeStr.length() - 1);
                }
                double scanRange = Double.valueOf(scanRangeStr);
                // A "*" range discards every entry parsed so far and stops, so later entries are
                // ignored.
                if (v[1].equals(SpanRange.WILDCARD)) {
                    ranges.clear();
                    ranges.put(SpanRange.WILDCARD_RANGE,
                            new ScanRange(scanRange, quotationMethod));
                    break;
                }
                // range
                String[] d = v[1].split("-");
                // SpanRange order compares start ids only, so a second range with the same start
                // overwrites the earlier entry's value.
                ranges.put(new SpanRange(d[0], d[1]),
                        new ScanRange(scanRange, quotationMethod));
            }
            return new SpanRanges(ranges, merge);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
            throw new InvalidFormatException("Can't parse span ranges");
        }
    }

    // ---------------------- queries ----------------------

    /**
     * Returns span ranges.
     * @return span ranges.
     */
    public SortedMap<SpanRange,ScanRange> getRanges() {
        // Read-only view over the live map, so later changes to the backing map are visible
        // through it.
        return Collections.unmodifiableSortedMap(ranges);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SpanRanges)) return false;

        SpanRanges ranges1 = (SpanRanges) o;

        if (!ranges.equals(ranges1.ranges)) return false;

        return true;
    }

    public int hashCode() {
        return ranges.hashCode();
    }

    /**
     * Returns scan range value in passed contract date or <code>null</code>.
     *
     * @param contractDate contract date.
     * @return scan range value in passed contract date or <code>null</code>.
     */
    public ScanRange getValue(String contractDate) {
        // Iterates in key order and returns the first range that includes the contract; the full
        // wildcard range sorts first, so when it is present it always answers.
        for (Map.Entry<SpanRange, ScanRange> entry : ranges.entrySet()) {
            if (entry.getKey().includes(contractDate))
                return entry.getValue();
        }
        return null;
    }

    /**
     * Returns max raw value of scan range.
     * @return max raw value of scan range.
     */
    public double getMaxValue() {
        // Takes the largest raw range over all entries; for an empty map the starting value,
        // Double.MIN_VALUE, is returned.
        double result = Double.MIN_VALUE;
        for (Map.Entry<SpanRange, ScanRange> entry : ranges.entrySet()) {
            result = Math.max(result, entry.getValue().getRawRange());
        }
        return result;
    }

    public SpanRanges overlapSpanRanges(SpanRanges overlappingSpanRanges) {
        // Lays the argument's ranges over this one's and keeps the merged result as it is, with no
        // second normalization pass.
        return new SpanRanges(mergeSpanRanges(this, overlappingSpanRanges), false);
    }

    /**
     * Checks if <i>overrideRanges</i> quotation method equals to the quotation method of these ranges
     * wherever both are defined.
     * @param overrideRanges overriden span ranges.
     * @return whether overriden span ranges quotation method is same to the quotation method of these ranges.
     */
    public boolean isSameQuotationMethod(SpanRanges overrideRanges) {
        ScanRange originalValue = ScanRange.NAN_RANGE;
        ScanRange overrideValue = ScanRange.NAN_RANGE;
        // Sweeps endpoints in ascending id order, tracking the original value and any active
        // override. Quotation methods are compared only at ids where both are set, which is
        // checked by identity against NAN_RANGE.
        for (Map.Entry<Integer, List<SpanRangeEndpoint>> e : getIdsToRangeEndsMergedMap(this, overrideRanges).entrySet()) {
            for (SpanRangeEndpoint rangeEnd : e.getValue()) {
                switch (rangeEnd.getRangeEndpointType()) {
                    case OVERRIDE_END:
                        overrideValue = ScanRange.NAN_RANGE;
                        break;
                    case OVERRIDE_START:
                        overrideValue = rangeEnd.getValue();
                        break;
                    case ORIGINAL_START:
                        originalValue = rangeEnd.getValue();
                        break;
                }
            }
            boolean valuesFound = originalValue != ScanRange.NAN_RANGE &&
                    overrideValue != ScanRange.NAN_RANGE;
            if (valuesFound) {
                if (originalValue.getQuotationMethod() != overrideValue.getQuotationMethod())
                    return false;
            }
        }
        return true;
    }

    /**
     * Same sweep as isSameQuotationMethod, but the original starts at ZERO_RANGE. It returns false
     * as soon as an active override's raw range is below the original in effect at that id, so
     * equal values pass.
     */
    public boolean isOverrideValueGreater(SpanRanges overrideRanges) {
        ScanRange originalValue = ScanRange.ZERO_RANGE;
        ScanRange overrideValue = ScanRange.NAN_RANGE;
        for (Map.Entry<Integer, List<SpanRangeEndpoint>> e : getIdsToRangeEndsMergedMap(this, overrideRanges).entrySet()) {
            for (SpanRangeEndpoint rangeEnd : e.getValue()) {
                switch (rangeEnd.getRangeEndpointType()) {
                    case OVERRIDE_END:
                        overrideValue = ScanRange.NAN_RANGE;
                        break;
                    case OVERRIDE_START:
                        overrideValue = rangeEnd.getValue();
                        break;
                    case ORIGINAL_START:
                        originalValue = rangeEnd.getValue();
                        break;
                }
            }
            if (!Double.isNaN(overrideValue.getRawRange()) &&
                    originalValue.getRawRange() > overrideValue.getRawRange())
                return false;
        }
        return true;
    }

    private static TreeMap<SpanRange, ScanRange> mergeSpanRanges(SpanRanges originalRanges, SpanRanges overrideRanges) {
        ScanRange overrideValue = ScanRange.NAN_RANGE;
        ScanRange originalValue = ScanRange.NAN_RANGE;
        ScanRange lastActualValue = ScanRange.NAN_RANGE;

        // Comparable ids let wildcard starts sort as Integer.MIN_VALUE and wildcard ends as
        // Integer.MAX_VALUE, so plain int order covers every range.
        int lastRangeStart = resolveComparableEndpointId(SpanRange.WILDCARD_START_YM_ID, true);

        TreeMap<SpanRange, ScanRange> resultingRanges = new TreeMap<>();
        for (Map.Entry<Integer, List<SpanRangeEndpoint>> e :
                getIdsToRangeEndsMergedMap(originalRanges, overrideRanges).entrySet()) {
            int comparableEndId = e.getKey();

            // Events at one id are applied in insertion order. Originals come first, then override
            // starts and ends in override order, so an override ending where the next one begins
            // hands over to the later one.
            for (SpanRangeEndpoint rangeEnd : e.getValue()) {
                switch (rangeEnd.getRangeEndpointType()) {
                    case OVERRIDE_END:
                        overrideValue = ScanRange.NAN_RANGE;
                        break;
                    case OVERRIDE_START:
                        overrideValue = rangeEnd.getValue();
                        break;
                    case ORIGINAL_START:
                        originalValue = rangeEnd.getValue();
                        break;
                }
            }
            // An active override (non-NaN) shadows the original value.
            ScanRange actualValue = Double.isNaN(overrideValue.getRawRange()) ? originalValue : overrideValue;
            // A segment closes only when the raw range changes, so neighbouring segments with
            // equal raw ranges merge even if their quotation methods differ. For example, original
            // 2.0 from wildcard, 3.0 from 110, and override 4.0 on [105,107] give
            // [wildcard,104]=2.0, [105,107]=4.0, [108,109]=2.0 and [110,wildcard]=3.0.
            if (!Double.isNaN(lastActualValue.getRawRange())) {
                if (lastActualValue.getRawRange() != actualValue.getRawRange()) {
                    resultingRanges.put(
                        new SpanRange(
                            resolveYearMonthId(lastRangeStart, true),
                            resolveYearMonthId(comparableEndId, false)),
                            lastActualValue);
                    lastRangeStart = comparableEndId;
                }
            }
            lastActualValue = actualValue;
        }
        // Skipped when the last segment began at the wildcard end id, which happens once an
        // override that reaches the wildcard end has already been emitted.
        if (lastRangeStart != resolveComparableEndpointId(SpanRange.WILDCARD_END_YM_ID, false)) {
            resultingRanges.put(
                    new SpanRange(
                        resolveYearMonthId(lastRangeStart, true),
                        SpanRange.WILDCARD_END_YM_ID),
                        lastActualValue);
        }
        return resultingRanges;
    }

    private static Map<Integer, List<SpanRangeEndpoint>> getIdsToRangeEndsMergedMap(SpanRanges originalRanges,
                                                                                    SpanRanges overrideRanges) {
        Map<Integer, List<SpanRangeEndpoint>> idsToRangeEnds = new TreeMap<>();

        boolean isFirstOriginalRange = true;
        for (Map.Entry<SpanRange, ScanRange> e : originalRanges.getRanges().entrySet()) {
            SpanRange range = e.getKey();
            ScanRange value = e.getValue();
            // The first original range is stretched back to the wildcard start. Originals record
            // only starts, because each one lasts until the next one begins.
            int startId = isFirstOriginalRange ? resolveComparableEndpointId(SpanRange.WILDCARD_START_YM_ID, true) :
                    resolveComparableEndpointId(range.getStartYearMonthId(), true);
            isFirstOriginalRange = false;
            List<SpanRangeEndpoint> list = idsToRangeEnds.computeIfAbsent(startId, k -> new ArrayList<>());
            list.add(new SpanRangeEndpoint(RangeEndpointType.ORIGINAL_START, value));
        }
        for (Map.Entry<SpanRange, ScanRange> e : overrideRanges.getRanges().entrySet()) {
            SpanRange range = e.getKey();
            ScanRange value = e.getValue();
            int startId = resolveComparableEndpointId(range.getStartYearMonthId(), true);
            // Override ends are stored exclusively, one past the last month, so that the end event
            // takes effect at the month after the range.
            int endId = resolveComparableEndpointId(range.getEndYearMonthId(), false);
            List<SpanRangeEndpoint> list = idsToRangeEnds.computeIfAbsent(startId, k -> new ArrayList<>());
            list.add(new SpanRangeEndpoint(RangeEndpointType.OVERRIDE_START, value));
            list = idsToRangeEnds.computeIfAbsent(endId, k -> new ArrayList<>());
            list.add(new SpanRangeEndpoint(RangeEndpointType.OVERRIDE_END, value));
        }
        return idsToRangeEnds;
    }

    /**
     * Maps a year-month id to a sortable id. For example, start 300 stays 300 and end 305 becomes
     * 306; both wildcard ids map to the int extremes whatever isStart is.
     */
    private static int resolveComparableEndpointId(int yearMonthId, boolean isStart) {
        if (yearMonthId == SpanRange.WILDCARD_START_YM_ID)
            return Integer.MIN_VALUE;
        if (yearMonthId == SpanRange.WILDCARD_END_YM_ID)
            return Integer.MAX_VALUE;
        return isStart ? yearMonthId : yearMonthId + 1;
    }

    /**
     * Inverse of resolveComparableEndpointId: an exclusive end 306 becomes inclusive 305, and the
     * int extremes become the wildcard ids.
     */
    private static int resolveYearMonthId(int comparableEndpointId, boolean isStart) {
        if (comparableEndpointId == Integer.MIN_VALUE)
            return SpanRange.WILDCARD_START_YM_ID;
        if (comparableEndpointId == Integer.MAX_VALUE)
            return SpanRange.WILDCARD_END_YM_ID;
        return isStart ? comparableEndpointId : comparableEndpointId - 1;
    }

    /**
     * Declaration order sets the ordinal used by SpanRangeEndpoint.compareTo.
     */
    private enum RangeEndpointType {
        OVERRIDE_END,
        OVERRIDE_START,
        ORIGINAL_START
    }

    private static class SpanRangeEndpoint implements Comparable<SpanRangeEndpoint> {
        RangeEndpointType rangeEndpointType;
        ScanRange value;

        SpanRangeEndpoint(RangeEndpointType rangeEndpointType, ScanRange value) {
            this.rangeEndpointType = rangeEndpointType;
            this.value = value;
        }

        RangeEndpointType getRangeEndpointType() {
            return rangeEndpointType;
        }

        public ScanRange getValue() {
            return value;
        }

        @Override
        public int compareTo(@NotNull SpanRangeEndpoint o) {
            return rangeEndpointType.ordinal() - o.getRangeEndpointType().ordinal();
        }
    }

    @Override
    public String toString() {
        return SpanParametersDBEncoder.encodeSpanScanRanges(this);
    }

    // ---------------------- serialization ----------------------

    public static void writeContents(ObjectOutputStream out, SpanRanges self) throws IOException {
        // The layout is a compact size (-1 for a null map), then for each entry a marker byte (0
        // for a key, -1 for null), the inline SpanRange and the ScanRange as a serialized object;
        // readContents must read in exactly this order.
        if (self.ranges != null) {
            IOUtil.writeCompactInt(out, self.ranges.size());
            for (Map.Entry<SpanRange, ScanRange> rangesEntry : self.ranges.entrySet()) {
                SpanRange rangesKey = rangesEntry.getKey();
                ScanRange rangesValue = rangesEntry.getValue();
                if (rangesKey != null) {
                    out.writeByte(0);
                    SpanRange.writeInline(out, rangesKey, true);
                } else {
                    out.writeByte(-1);
                }
                out.writeObject(rangesValue);
            }
        } else {
            IOUtil.writeCompactInt(out, -1);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        writeContents(out, this);
    }

    public static void writeInline(ObjectOutputStream out, SpanRanges self, boolean checkClass) throws IOException {
        // With checkClass set, subclasses are rejected, because reading rebuilds every instance as
        // a plain SpanRanges.
        if (checkClass && SpanRanges.class != self.getClass())
            throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
        writeContents(out, self);
    }

    public static void readContents(ObjectInputStream in, SpanRanges self) throws IOException, ClassNotFoundException {
        int rangesSize = IOUtil.readCompactInt(in);
        // A size of -1 leaves the map field as it was, which is null during default
        // deserialization since the field is transient.
        if (rangesSize != -1) {
            self.ranges = new TreeMap<>();
            for (int rangesIndex = 0; rangesIndex < rangesSize; rangesIndex++) {
                SpanRange rangesKey = null;
                if (in.readByte() != -1) {
                    // Keys are filled through the empty SpanRange constructor, so verify() is not
                    // run on deserialized ranges.
                    rangesKey = new SpanRange();
                    SpanRange.readInline(in, rangesKey);
                } else {
                    rangesKey = null;
                }
                ScanRange rangesValue = null;
                rangesValue = (ScanRange) in.readObject();
                self.ranges.put(rangesKey, rangesValue);
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readContents(in, this);
    }

    public static void readInline(ObjectInputStream in, SpanRanges self) throws IOException, ClassNotFoundException {
        readContents(in, self);
    }

    private static long prepareFlags(SpanRanges self) {
        long flags = 0L;
        return flags;
    }
}
