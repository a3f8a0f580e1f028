/* Stand-in for the maker's outside library com.fenvetro.util: in-place sort of a list. */
package com.fenvetro.util;

import java.util.Comparator;
import java.util.List;

public class QuickSort {

    public static <T> void sort(List<T> list, Comparator<? super T> c) {
        list.sort(c);
    }
}
