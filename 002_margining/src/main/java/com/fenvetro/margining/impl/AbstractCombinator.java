package com.fenvetro.margining.impl;

/**
 * Base combinator implementation.
 *
 * <p><b>This class is NOT part of Public Java API.</b>
 */
abstract class AbstractCombinator<T> implements Combinator<T> {
    protected int comboLimit;
    protected int comboCount;

    public void setComboLimit(int comboLimit) {
        this.comboLimit = comboLimit;
    }

    public int combinate(Combinatee<? extends T> combinatee, CombinationHandler<T> handler) {
        // Reset on every call so the returned value counts only the combinations of this run, not
        // any earlier one.
        comboCount = 0;
        combinateImpl(combinatee, handler);
        return comboCount;
    }

    protected abstract void combinateImpl(Combinatee<? extends T> combinatee, CombinationHandler<T> handler);
}
