/*
 * Holds the settings for spread charges: a charge method, an initial-to-maintenance ratio, tiers,
 * charge spreads and per-series intracommodity spread charges. Every field is transient, so Java
 * serialization writes none of them by itself. The private writeObject and readObject hooks
 * instead go through writeContents and readContents, which must handle the same fields in the same
 * order. The spreads list also feeds a lazily built, priority-sorted view used for SPAN
 * calculation. The nested Tier type is written inline in the same hand-built stream format.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.io.IOUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class SpreadChargeParameters implements Serializable {
    private static final transient long serialVersionUID = -8473873585940285864L;
    private transient SpreadChargeMethod chargeMethod;
    private transient double initialMaintenanceRatio;
    private transient ArrayList<Tier> tiers;
    private transient ArrayList<ChargeSpread> spreads;
    private transient ArrayList<SeriesIntracommoditySpreadCharge> seriesIntracommoditySpreads;

    // Lazily built list of spreads used for SPAN calculation, ordered by priority
    private transient volatile List<ChargeSpread> spanCalculationCache;

    /**
     * Comparator that keeps spreads ordered by priority.
     */
    private static final Comparator<ChargeSpread> CHARGE_SPREAD_COMPARATOR =
        Comparator.comparing(ChargeSpread::getPriority);

    /**
     * Leaves every field null or zero, so the fields must be filled, for example by readInline,
     * before getSpanCalculationCache is called, since that method streams over spreads.
     */
    public SpreadChargeParameters() {}

    public SpreadChargeParameters(
        SpreadChargeMethod chargeMethod, double initialMaintenanceRatio,
        List<Tier> tiers, List<ChargeSpread> spreads,
        List<SeriesIntracommoditySpreadCharge> seriesIntracommoditySpreads)
    {
        this.chargeMethod = chargeMethod;
        this.initialMaintenanceRatio = initialMaintenanceRatio;
        // Each list is copied into a new ArrayList, so later changes to the caller's lists do not
        // reach this object, though the elements are shared; a null list argument throws
        // NullPointerException here.
        this.tiers = new ArrayList<>(tiers);
        this.spreads = new ArrayList<>(spreads);
        this.seriesIntracommoditySpreads = new ArrayList<>(seriesIntracommoditySpreads);
    }

    /**
     * Builds a copy that differs only in the ratio: null keeps the current value, so on an object
     * with ratio 1.1 null gives a copy with 1.1 and 1.25 gives one with 1.25. The lists pass
     * through the constructor and are copied again, and the copy starts with no cached SPAN list.
     */
    public SpreadChargeParameters createOverriddenParameters(Double initialMaintenanceRatio) {
        double actualMaintenanceRatio = initialMaintenanceRatio != null
                                        ? initialMaintenanceRatio : this.initialMaintenanceRatio;
        return new SpreadChargeParameters(
            this.chargeMethod,
            actualMaintenanceRatio,
            this.tiers,
            this.spreads,
            this.seriesIntracommoditySpreads);
    }

    public SpreadChargeMethod getChargeMethod() {
        return this.chargeMethod;
    }

    public double getInitialMaintenanceRatio() {
        return this.initialMaintenanceRatio;
    }

    /**
     * Returns the internal list itself rather than a copy, so changes made through it alter this
     * object.
     */
    public List<Tier> getTiers() {
        return this.tiers;
    }

    /**
     * Changes made to this list after getSpanCalculationCache has run do not show up in the cached
     * view.
     */
    public List<ChargeSpread> getSpreads() {
        return this.spreads;
    }

    public List<SeriesIntracommoditySpreadCharge> getSeriesIntracommoditySpreads() {
        return this.seriesIntracommoditySpreads;
    }

    /**
     * Builds the view only on the first call, from spreads as they are then, and returns that same
     * list on every later call.
     */
    public List<ChargeSpread> getSpanCalculationCache() {
        if (spanCalculationCache == null) {
            // A spread is kept unless it is same-tier with a leg count other than two. A same-tier
            // spread with 2 legs stays, one with 3 legs is dropped, and a spread that is not
            // same-tier stays whatever its leg count. Survivors are sorted by ascending priority,
            // and the sort is stable, so spreads with equal priority keep their order from
            // spreads.
            spanCalculationCache = spreads.stream()
                .filter(s -> !s.isSameTier() || s.getLegs().size() == 2)
                .sorted(CHARGE_SPREAD_COMPARATOR)
                .collect(Collectors.toList());
        }
        return spanCalculationCache;
    }


    //<editor-fold defaultstate="collapsed" desc="Generated methods">

    public static void writeContents(java.io.ObjectOutputStream out, SpreadChargeParameters target) throws java.io.IOException {
        // This order is the stream format: chargeMethod, the ratio, then tiers, spreads and series
        // spreads, exactly as readContents reads them back.
        out.writeObject(target.chargeMethod);
        out.writeDouble(target.initialMaintenanceRatio);
        {
            if (target.tiers != null) {
                // Each list is written as its size and then one entry per element, or as a size of
                // -1 when the list is null, so a reader can tell a null list from an empty one
                // (size 0).
                IOUtil.writeCompactInt(out, target.tiers.size());
                for (int i = 0; i < target.tiers.size(); i++) {
                    if (target.tiers.get(i) != null) {
                        // Byte 0 comes before a present element, and -1 stands alone for a null
                        // one. For example, a tiers list [t, null] writes size 2, then 0, then t's
                        // fields, then -1.
                        out.writeByte(0);
                        {
                            // Passing true makes writeInline refuse subclasses, because
                            // readContents always rebuilds a plain Tier.
                            Tier.writeInline(out, target.tiers.get(i), true);
                        }
                    } else {
                        out.writeByte(-1);
                    }
                }
            } else {
                IOUtil.writeCompactInt(out, -1);
            }
        }
        {
            if (target.spreads != null) {
                IOUtil.writeCompactInt(out, target.spreads.size());
                for (int i = 0; i < target.spreads.size(); i++) {
                    if (target.spreads.get(i) != null) {
                        out.writeByte(0);
                        {
                            ChargeSpread.writeInline(out, target.spreads.get(i), true);
                        }
                    } else {
                        out.writeByte(-1);
                    }
                }
            } else {
                IOUtil.writeCompactInt(out, -1);
            }
        }
        {
            if (target.seriesIntracommoditySpreads != null) {
                IOUtil.writeCompactInt(out, target.seriesIntracommoditySpreads.size());
                for (int i = 0; i < target.seriesIntracommoditySpreads.size(); i++) {
                    if (target.seriesIntracommoditySpreads.get(i) != null) {
                        out.writeByte(0);
                        {
                            SeriesIntracommoditySpreadCharge.writeInline(out, target.seriesIntracommoditySpreads.get(i), true);
                        }
                    } else {
                        out.writeByte(-1);
                    }
                }
            } else {
                IOUtil.writeCompactInt(out, -1);
            }
        }
    }

    /**
     * Java serialization calls this in place of default field writing; because every field is
     * transient, this is the only place the data enters the stream.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        writeContents(out, this);
    }

    public static void writeInline(java.io.ObjectOutputStream out, SpreadChargeParameters target, boolean checkClass) throws java.io.IOException {
        // With checkClass set, a subclass instance fails with UnsupportedOperationException
        // instead of being written as this class.
        if (checkClass && SpreadChargeParameters.class != target.getClass()) throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
        writeContents(out, target);
    }

    public static void readContents(java.io.ObjectInputStream in, SpreadChargeParameters target) throws java.io.IOException, java.lang.ClassNotFoundException {
        // These reads must mirror writeContents step for step; any other order would read bytes
        // meant for one field as another.
        target.chargeMethod = (SpreadChargeMethod) in.readObject();
        target.initialMaintenanceRatio = in.readDouble();
        {
            int size = IOUtil.readCompactInt(in);
            // A size of -1 marks a list that was null when written. The field is then left as it
            // was, so on a fresh object it stays null rather than becoming empty.
            if (size != -1) {
                target.tiers = new ArrayList<Tier>();
                for (int i = 0; i < size; i++) {
                    Tier element = null;
                    // Any marker other than -1 means an element follows, and its fields are read
                    // into a new Tier made with the no-argument constructor.
                    if (in.readByte() != -1) {
                        element = new Tier();
                        Tier.readInline(in, element);
                    } else
                        element = null;
                    target.tiers.add(element);
                }
            }
        }
        {
            int size = IOUtil.readCompactInt(in);
            if (size != -1) {
                target.spreads = new ArrayList<ChargeSpread>();
                for (int i = 0; i < size; i++) {
                    ChargeSpread element = null;
                    if (in.readByte() != -1) {
                        element = new ChargeSpread();
                        ChargeSpread.readInline(in, element);
                    } else
                        element = null;
                    target.spreads.add(element);
                }
            }
        }
        {
            int size = IOUtil.readCompactInt(in);
            if (size != -1) {
                target.seriesIntracommoditySpreads = new ArrayList<SeriesIntracommoditySpreadCharge>();
                for (int i = 0; i < size; i++) {
                    SeriesIntracommoditySpreadCharge element = null;
                    if (in.readByte() != -1) {
                        element = new SeriesIntracommoditySpreadCharge();
                        SeriesIntracommoditySpreadCharge.readInline(in, element);
                    } else
                        element = null;
                    target.seriesIntracommoditySpreads.add(element);
                }
            }
        }
    }
    /**
     * Java serialization calls this on an instance whose transient fields all start at their
     * defaults, so the SPAN cache is null and is rebuilt on first use.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        readContents(in, this);
    }

    /**
     * Fills a target made by the caller from the stream; it is the read-side partner of
     * writeInline.
     */
    public static void readInline(java.io.ObjectInputStream in, SpreadChargeParameters target) throws java.io.IOException, java.lang.ClassNotFoundException {
        readContents(in, target);
    }

    private static long prepareFlags(SpreadChargeParameters target) {
        long flags = 0;
        return flags;
    }


    /**
     * Written with writeObject as an enum, so Java serialization stores constants by name and
     * renaming one breaks reading of stored streams.
     */
    public enum SpreadChargeMethod {
        NONE, TABLE;
    }

    /**
     * Its stream form is number, start and end in that order, with no null markers, since all
     * three are primitives.
     */
    public static class Tier implements Serializable {
        private static final transient long serialVersionUID = -6639904969186956824L;
        /**
         * Unlike start and end, this field is package-private, so other classes in this package
         * can read or set it directly.
         */
        transient int number;
        private transient long start;
        private transient long end;

        public Tier() {}

        public Tier(
            int number, long start, long end)
        {
            this.number = number;
            this.start = start;
            this.end = end;
        }

        public int getNumber() {
            return this.number;
        }

        public long getStartTime() {
            return this.start;
        }

        public long getEndTime() {
            return this.end;
        }

        /**
         * number goes out as a compact int and start and end as compact longs; readContents must
         * read them back in the same order and with the same widths.
         */
        public static void writeContents(java.io.ObjectOutputStream out, Tier target) throws java.io.IOException {
            IOUtil.writeCompactInt(out, target.number);
            IOUtil.writeCompactLong(out, target.start);
            IOUtil.writeCompactLong(out, target.end);
        }

        private void writeObject(java.io.ObjectOutputStream out) throws IOException {
            writeContents(out, this);
        }

        public static void writeInline(java.io.ObjectOutputStream out, Tier target, boolean checkClass) throws java.io.IOException {
            if (checkClass && Tier.class != target.getClass()) throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
            writeContents(out, target);
        }

        public static void readContents(java.io.ObjectInputStream in, Tier target) throws java.io.IOException, java.lang.ClassNotFoundException {
            target.number = IOUtil.readCompactInt(in);
            target.start = IOUtil.readCompactLong(in);
            target.end = IOUtil.readCompactLong(in);
        }
        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
            readContents(in, this);
        }

        public static void readInline(java.io.ObjectInputStream in, Tier target) throws java.io.IOException, java.lang.ClassNotFoundException {
            readContents(in, target);
        }

        private static long prepareFlags(Tier target) {
            long flags = 0;
            return flags;
        }
    }
    //</editor-fold>
}
