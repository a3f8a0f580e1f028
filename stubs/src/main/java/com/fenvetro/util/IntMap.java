/* Stand-in for the maker's outside library com.fenvetro.util: a map keyed by int. */
package com.fenvetro.util;

import java.util.Map;

public interface IntMap<V> extends Map<Integer, V> {
}
