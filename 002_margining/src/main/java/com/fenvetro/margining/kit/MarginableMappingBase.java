package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrument;
import com.fenvetro.margining.MarginableMapping;

import java.util.Collection;

/**
 * The class accelerates access to composite (and derived) objects by mapping their components.
 * WARNING! When components are added to this mapping, they shall NEVER BE MODIFIED
 * (directly or indirectly) because their hash code and equality function must not change.
 */
public class MarginableMappingBase extends MarginableCompositeBase implements MarginableMapping {
    private static final long serialVersionUID = 1896953792478780344L;

    private static final int MAGIC = 0xB46394CD;
    private static final int THRESHOLD_UP = 0xAAAAAAAA;
    private static final int THRESHOLD_ALLOC_UP = 0x8E38E38E;
    private static final int MAX_SHIFT = 29;

    // Internal mapping data and hash shift.
    private int[] map;
    /**
     * Starts at 32: Java masks int shift distances to 5 bits, so THRESHOLD_UP >>> 32 is
     * THRESHOLD_UP itself, a negative value, and the first capacity check always allocates the
     * map.
     */
    private int shift = 32;

    public MarginableMappingBase() {
        clearMapAndEnsureCapacity();
    }

    public MarginableMappingBase(MarginableComposite composite) {
        assign(composite);
    }

    /**
     * Returns index of given component in this mapping.
     * Returns -1 if component is not present in this mapping.
     * @param component to be looked up.
     * @return index of a specified component.
     */
    public int getComponentIndex(MarginableInstrument component) {
        // The top 32 - shift bits of the scrambled hash pick a slot. Probing moves down, wrapping
        // from 0 to the end, until it reaches an empty slot (-1); the load limit keeps at least
        // one slot empty.
        int map_index = component.hashCode() * MAGIC >>> shift;
        for (int component_index = map[map_index]; component_index >= 0; component_index = map[map_index]) {
            if (component.equals(components[component_index]))
                return component_index;
            if (map_index == 0)
                map_index = map.length;
            map_index--;
        }
        return -1;
    }

    protected void assign(MarginableComposite composite) {
        super.assign(composite);
        // Components are copied as given, so when there are duplicates only the first index is
        // mapped and found.
        rehashMap();
    }

    protected void add(MarginableInstrument component) {
        // Worked example: at shift 29 the map has 8 slots and the limit is 5; the rehash then
        // picks shift 28, with 16 slots and a limit of 10.
        if (count >= THRESHOLD_UP >>> shift) // too many objects added => re-hash
            rehashMap();
        // A component equal to one already present is ignored, so the mapping holds no duplicates.
        if (addToMap(component, count))
            super.add(component);
    }

    protected void addAll(MarginableComposite composite) {
        for (int i = 0, n = composite.getComponentCount(); i < n; i++)
            add(composite.getMarginableInstrument(i));
    }

    protected void addAllComposites(Collection<MarginableComposite> composites) {
        for (MarginableComposite composite : composites)
            addAll(composite);
    }

    protected void clear() {
        super.clear();
        clearMap();
    }

    private static int getShift(int capacity) {
        int shift = MAX_SHIFT;
        // Picks the largest shift, and so the smallest map, whose allocation limit reaches
        // capacity. Below shift 2 the map would exceed 2^30 slots, so it throws.
        while (THRESHOLD_ALLOC_UP >>> shift < capacity && shift > 1)
            shift--;
        if (shift <= 1)
            throw new IllegalArgumentException("Capacity is too large: " + capacity);
        return shift;
    }

    private boolean addToMap(MarginableInstrument component, int new_index) {
        int map_index = component.hashCode() * MAGIC >>> shift;
        int component_index = map[map_index];
        while (component_index >= 0) {
            if (component.equals(components[component_index]))
                return false;
            if (map_index == 0)
                map_index = map.length;
            map_index--;
            component_index = map[map_index];
        }
        map[map_index] = new_index;
        return true;
    }

    private void rehashMap() {
        clearMapAndEnsureCapacity();
        for (int i = 0; i < count; i++)
            addToMap(components[i], i);
    }

    private void clearMapAndEnsureCapacity() {
        if (count >= THRESHOLD_UP >>> shift) {
            shift = getShift(count);
            // By precedence this is 1 << (32 - shift), e.g. 8 slots at shift 29.
            map = new int[1 << 32 - shift];
        }
        clearMap();
    }

    private void clearMap() {
        int n = map.length;
        for (int i = 0; i < n; i++)
            map[i] = -1;
    }
}
