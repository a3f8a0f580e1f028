/* Stand-in for the maker's outside library com.fenvetro.tos.util.pooling: a pool that keeps a few instances. */
package com.fenvetro.tos.util.pooling;

import java.util.ArrayDeque;

/**
 * Keeps at most maxSize released instances and drops the rest. Not thread-safe.
 */
public abstract class LimitedSizePool<T> implements Pool<T> {
    private final ArrayDeque<T> free = new ArrayDeque<>();
    private final int maxSize;

    protected LimitedSizePool(int maxSize) {
        this.maxSize = maxSize;
    }

    protected abstract T create();

    @Override
    public T acquire() {
        T item = free.poll();
        return item != null ? item : create();
    }

    @Override
    public void release(T item) {
        if (item != null && free.size() < maxSize)
            free.push(item);
    }
}
