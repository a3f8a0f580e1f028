package com.fenvetro.margining.impl;

/**
 * Processes the combinations produced by combinator.
 *
 * <p><b>This class is NOT part of Public Java API.</b>
 */
public interface CombinationHandler<T> {
    void processCombination(int size);
    boolean isValidCombination(T[] data, int from, int size);
    void beforeRecombinate(T last); // Called to clean up the state
    void afterRecombinate(T last); // Called to update the state
}
