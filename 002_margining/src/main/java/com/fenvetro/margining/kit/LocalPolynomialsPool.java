/*
 * A per-thread stack of at most six reusable polynomial objects, so that hot code can borrow and
 * return them without allocating and without locking.
 */
package com.fenvetro.margining.kit;

final class LocalPolynomialsPool {
    private static final ThreadLocal LOCAL_POOL = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return new LocalPolynomialsPool();
        }
    };

    static LocalPolynomialsPool getInstance() {
        return (LocalPolynomialsPool) LOCAL_POOL.get();
    }

    private MarginingPolynomialFactory[] pool = new MarginingPolynomialFactory[6];
    private int size;

    private LocalPolynomialsPool() {
    }

    MarginingPolynomialFactory getPolynomial() {
        // Pops the most recently released object, or builds a new one when the stack is empty.
        return size > 0 ? pool[--size] : new MarginingPolynomialFactory();
    }

    void releasePolynomial(MarginingPolynomialFactory poly) {
        // Once six objects are held, further released ones are not kept and are left for the
        // garbage collector; kept ones are cleared before they are stored.
        if (size < 6) {
            poly.clear();
            pool[size++] = poly;
        }
    }
}
