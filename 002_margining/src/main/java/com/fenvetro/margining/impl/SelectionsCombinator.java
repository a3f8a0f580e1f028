package com.fenvetro.margining.impl;

/**
 * Generates all possible combinations as sub-sets of objects being
 * combinated. Every sub-set is represented as integer bit mask, where 1 on
 * \i-position means that \i-th object (counting from 0) is included into
 * sub-set.
 */
public class SelectionsCombinator<T> extends AbstractCombinator<T> {

    /**
     * There is one instance per thread, because the combinator keeps comboCount state across a
     * run.
     */
    private static final ThreadLocal<SelectionsCombinator> INSTANCE = new ThreadLocal<SelectionsCombinator>() {
        @Override
        protected SelectionsCombinator initialValue() {
            return new SelectionsCombinator();
        }
    };

    public static <I> SelectionsCombinator<I> getInstance() {
        // This is an unchecked cast. Callers of one thread share the same instance whatever
        // element type they ask for.
        return (SelectionsCombinator<I>) INSTANCE.get();
    }

    @Override
    protected void combinateImpl(Combinatee<? extends T> combinatee, CombinationHandler<T> handler) {
        // Starts at bit 0 with an empty mask.
        combinateImpl(combinatee, handler, 0, 0);
    }

    /**
     * Recursive algorithm with memoizing in parameter binDigits.
     * Combinations are generated sequentially from one of starting
     * points and every combination element is build bit-by-bit.
     *
     * @param currentDigit - bit being processing.
     * @param binDigits - bit mask, representing current stack of notes
     *        untill this moment.
     */
    private void combinateImpl(Combinatee<? extends T> combinatee, CombinationHandler<T> handler,
        int currentDigit, int binDigits)
    {
        // dumb stop criteria.
        if (comboCount >= comboLimit)
            return;

        // stop criteria
        if (currentDigit >= combinatee.getLimit()) {
            // A mask is emitted once all getLimit() bits are decided. The excluded branch runs
            // first, so a limit of 2 with all elements valid yields masks 0, 2, 1, 3. Bit i is 1
            // << i, so distinct bits need getLimit() to be no more than 32.
            comboCount++;
            handler.processCombination(binDigits);
            return;
        }

        // First of all try not to use element.
        combinateImpl(combinatee, handler, currentDigit + 1, binDigits);
        // Validate input.
        if (!handler.isValidCombination(combinatee.getData(), currentDigit, binDigits))
            return;


        // Notifies handler that we want to recofigurate using current
        // element. Now we can do different things like modifying link
        // data or calculationg something, stored in link.
        handler.beforeRecombinate(combinatee.getData(currentDigit));

        // Now, try build variants, containing current element.
        // Recursive call will generate every possible combination,
        // that differs from original one by inclusing of current element.
        combinateImpl(combinatee, handler, currentDigit + 1,
            binDigits + (1 << currentDigit));

        // Notification about end of recombinations for current element.
        handler.afterRecombinate(combinatee.getData(currentDigit));
    }
}
