/*
 * A per-thread stack of at most six reusable quantity objects, handed out already zeroed to a
 * requested size. Each thread has its own instance, so no locking is used.
 */
package com.fenvetro.margining.kit;

final class LocalQuantitiesPool {
    private static final ThreadLocal LOCAL_POOL = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new LocalQuantitiesPool();
        }
    };

    static LocalQuantitiesPool getInstance() {
        return (LocalQuantitiesPool) LOCAL_POOL.get();
    }

    private MarginableQuantitiesFactory[] pool = new MarginableQuantitiesFactory[6];
    private int size;

    private LocalQuantitiesPool() {
    }

    MarginableQuantitiesFactory getZeroQuantities(int count) {
        // The object is reset by initZero here, on borrowing, so whatever a previous user left in
        // it is discarded before reuse.
        MarginableQuantitiesFactory q = size > 0 ? pool[--size] : new MarginableQuantitiesFactory();
        q.initZero(count);
        return q;
    }

    void releaseQuantities(MarginableQuantitiesFactory q) {
        // Objects beyond the sixth are dropped, not stored.
        if (size < 6)
            pool[size++] = q;
    }
}
