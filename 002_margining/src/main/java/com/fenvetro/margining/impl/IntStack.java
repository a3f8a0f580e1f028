package com.fenvetro.margining.impl;

import java.util.Arrays;

/**
 * A growable stack of ints.
 */
class IntStack {
    private int[] a = new int[16];
    private int size;

    void clear() {
        size = 0;
    }

    void push(int value) {
        if (size == a.length)
            a = Arrays.copyOf(a, size * 2);
        a[size++] = value;
    }

    int pop() {
        if (size == 0)
            throw new IllegalStateException("empty stack");
        return a[--size];
    }

    /**
     * @param k 1 for the top, 2 for the one below it, and so on
     */
    int getFromTop(int k) {
        if (k < 1 || k > size)
            throw new IndexOutOfBoundsException("no element " + k + " from the top of " + size);
        return a[size - k];
    }
}
