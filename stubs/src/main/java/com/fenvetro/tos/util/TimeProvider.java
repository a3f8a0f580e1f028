/* Stand-in for the maker's outside library com.fenvetro.tos.util: a source of the current time. */
package com.fenvetro.tos.util;

@FunctionalInterface
public interface TimeProvider {

    /** Current time in epoch millis. */
    long getTime();
}
