package com.fenvetro.margining.impl;

/**
 * Processes the combinations produced by combinator.
 *
 * <p><b>This class is NOT part of Public Java API.</b>
 */
public interface CombinationHandler<T> {
    void processCombination(int bits);
    boolean isValidCombination(T[] data, int index, int bits);
    void beforeRecombinate(T last); // Called to clean up the state
    void afterRecombinate(T last); // Called to update the state
}
