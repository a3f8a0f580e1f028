/*
 * Enumerates orderings of the combinatee's items depth first, keeping the used positions as bits
 * of an int and asking the handler before each extension. The inherited count and limit stop the
 * search once enough combinations are processed.
 */
package com.fenvetro.margining.impl;

/**
 * TranspositionsCombinator - produces all set transpositions
 *
 * @param <T> the data type
 */
public class TranspositionsCombinator<T> extends AbstractCombinator<T> {
    // ========== Static Part ==========

    private static final ThreadLocal<TranspositionsCombinator> INSTANCE = new ThreadLocal<TranspositionsCombinator>() {
        @Override
        protected TranspositionsCombinator initialValue() {
            return new TranspositionsCombinator();
        }
    };

    /**
     * Returns the combinator instance bound to the current thread.
     */
    @SuppressWarnings("unchecked")
    public static <I> TranspositionsCombinator<I> getInstance() {
        // Each thread gets its own instance, so searches on different threads do not share the
        // combination counters.
        return INSTANCE.get();
    }

    @Override
    protected void combinateImpl(Combinatee<? extends T> combinatee, CombinationHandler<T> combinationHandler) {
        combinateImpl(combinatee, combinationHandler, 0);
    }

    private void combinateImpl(Combinatee<? extends T> combinatee, CombinationHandler<T> combinationHandler, int transpositions) {
        boolean canContinue = false;
        for (int i = 0; i < combinatee.getLimit() && comboCount < comboLimit; i++) {
            // Bit i set means item i is already placed; adding 1 << i to a mask with that bit
            // clear just sets it.
            if ((transpositions & (1 << i)) == 0) {
                canContinue = combinationHandler.isValidCombination(combinatee.getData(), i, transpositions);
                if (canContinue) {
                    combinationHandler.beforeRecombinate(combinatee.getData(i));
                    combinateImpl(combinatee, combinationHandler, transpositions + (1 << i));
                    combinationHandler.afterRecombinate(combinatee.getData(i));
                }
            }
        }

        // canContinue holds only the result for the last index tested, so the mask is processed
        // when that test failed or no index was free, as with a full mask.
        if (!canContinue && comboCount < comboLimit) {
            comboCount++;
            combinationHandler.processCombination(transpositions);
        }
    }
}
