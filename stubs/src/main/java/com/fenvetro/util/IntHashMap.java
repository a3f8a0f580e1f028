/* Stand-in for the maker's outside library com.fenvetro.util: a hash map keyed by int. */
package com.fenvetro.util;

import java.util.HashMap;

public class IntHashMap<V> extends HashMap<Integer, V> implements IntMap<V> {

    public IntHashMap() {
    }

    public IntHashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
