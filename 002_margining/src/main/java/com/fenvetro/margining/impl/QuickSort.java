package com.fenvetro.margining.impl;

import java.util.Comparator;

/**
 * This class combines quick sort stopped on small sub-arrays with final insertion sort of almost sorted array.
 * It is not stable at all.
 */
class QuickSort {
    public static void sort(Object[] a, int from_index, int to_index, Comparator c) {
        rangeCheck(a.length, from_index, to_index);
        // A null comparator falls back to natural ordering. The exclusive to_index becomes the
        // inclusive bound r, so an empty range gives r = l - 1 and no work is done.
        qsort(a, from_index, to_index - 1, c != null ? c : COMPARABLE_COMPARATOR);
    }

    private static void qsort(Object[] a, int l, int r, Comparator c) {
        for (;;) {
            // Ranges of at most six elements (r - l <= 5) are left to insertion sort.
            if (l + 5 >= r)
                break;
            int ll = l, rr = r;
            // The pivot value is held in m, so swaps cannot change it. Both scans stop on elements
            // equal to the pivot, which keeps ll and rr inside the range.
            Object m = a[(ll + rr) >> 1];
            for (;;) {
                while (c.compare(a[ll], m) < 0)
                    ll++;
                while (c.compare(a[rr], m) > 0)
                    rr--;
                if (ll > rr)
                    break;
                Object tmp = a[ll];
                a[ll] = a[rr];
                a[rr] = tmp;
                ll++;
                rr--;
                if (ll > rr)
                    break;
            }
            // Recurses into the smaller part and loops on the larger one, keeping recursion depth
            // logarithmic.
            if (rr - l < r - ll) {
                qsort(a, l, rr, c);
                l = ll;
            } else {
                qsort(a, ll, r, c);
                r = rr;
            }
        }
        // insertion sort of the remaining small range
        for (int i = l; ++i <= r;) {
            Object tmp = a[i];
            int j = i;
            // Moves tmp down one slot at a time by swapping, until a smaller or equal element sits
            // below it.
            while (--j >= l && c.compare(a[j], tmp) > 0) {
                a[j + 1] = a[j];
                a[j] = tmp;
            }
        }
    }

    /**
     * Checks that {@code from_index} and {@code to_index} describe a valid range in an array of the given
     * {@code length}.
     * @throws IllegalArgumentException if {@code from_index > to_index}
     * @throws IndexOutOfBoundsException if {@code from_index < 0} or {@code to_index > length}
     */
    private static void rangeCheck(int length, int from_index, int to_index) {
        if (from_index > to_index)
            throw new IllegalArgumentException(
                "from_index(" + from_index + ") > to_index(" + to_index + ")");
        if (from_index < 0)
            throw new IndexOutOfBoundsException("Index out of range: " + from_index);
        if (to_index > length)
            throw new IndexOutOfBoundsException("Index out of range: " + to_index);
    }

    /**
     * Compares objects via their {@link Comparable#compareTo} method.
     * ClassCastException is thrown if the objects are not {@link Comparable}.
     */
    private static class ComparableComparator implements Comparator {
        public ComparableComparator() {
        }

        public int compare(Object o1, Object o2) {
            return ((Comparable) o1).compareTo(o2);
        }
    }

    private final static ComparableComparator COMPARABLE_COMPARATOR = new ComparableComparator();
}
