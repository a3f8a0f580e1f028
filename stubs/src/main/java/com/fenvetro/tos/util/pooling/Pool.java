/* Stand-in for the maker's outside library com.fenvetro.tos.util.pooling: a pool of reusable objects. */
package com.fenvetro.tos.util.pooling;

public interface Pool<T> {

    /** Returns a pooled or new instance; its state is whatever the last user left. */
    T acquire();

    void release(T item);
}
