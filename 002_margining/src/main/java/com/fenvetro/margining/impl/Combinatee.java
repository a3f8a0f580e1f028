package com.fenvetro.margining.impl;

/**
 * A collection of elements that have to be combined.
 *
 * <p><b>This class is NOT part of Public Java API.</b>
 */
public interface Combinatee<T> {
    T[] getData();
    T getData(int index);
    int getLimit();
}
