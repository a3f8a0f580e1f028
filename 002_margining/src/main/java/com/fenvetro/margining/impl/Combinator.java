package com.fenvetro.margining.impl;

/**
 * A strategy that goes through all possible combinations of the combinatee and
 * calls a handler on each of them. Incremental updates for the combination
 * state require that all the combinations are ordered in a suitable manner.
 *
 * <p><b>This class is NOT part of Public Java API.</b>
 */
interface Combinator<T> {
    void setComboLimit(int comboLimit);
    /**
     * The base implementation resets its count first, so the result covers this call only.
     */
    int combinate(Combinatee<? extends T> list, CombinationHandler<T> handler);
}
