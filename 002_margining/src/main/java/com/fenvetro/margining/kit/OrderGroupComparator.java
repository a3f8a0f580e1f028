package com.fenvetro.margining.kit;

import com.fenvetro.margining.MarginableOrder;
import com.fenvetro.util.QuickSort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Comparator for sorting work order objects by order groups.
 */
public class OrderGroupComparator implements Comparator<MarginableOrder> {
    public static final OrderGroupComparator INSTANCE = new OrderGroupComparator();

    public static final int ID_UNDEFINED = 0;

    /**
     * Returns the list of work orders sorted according to the order grouping rules.
     */
    public static <T extends MarginableOrder> List<T> getSortedList(List<T> orders) {
        // A list of zero or one orders is returned as is. Otherwise a sorted copy is returned and
        // the caller's list is left unchanged.
        if (orders.size() <= 1)
            return orders;
        ArrayList<T> sortedList = new ArrayList<T>(orders);
        QuickSort.sort(sortedList, INSTANCE);
        return sortedList;
    }

    /**
     * Checks if the "next" work order can be put in the same group as the "current" one.
     *
     * @return "true" if the "next" order can't be put to the same group with the "current" one.
     */
    public static boolean isNextGroup(MarginableOrder current, MarginableOrder next) {
        if (current.getOrderGroupId() != next.getOrderGroupId())
            return true;

        // Orders sharing a defined group id are always in the same group.
        if (current.getOrderGroupId() != ID_UNDEFINED)
            return false;

        // Ungrouped orders are grouped by root order id instead.
        if (getRootOrderId(current) != getRootOrderId(next))
            return true;

        // An order with an undefined order id never joins a group with another ungrouped order.
        return current.getOrderId() == ID_UNDEFINED || next.getOrderId() == ID_UNDEFINED;
    }

    private static long getRootOrderId(MarginableOrder o) {
        // The root id is the referenced order id if one is set, otherwise the order's own id.
        return o.getRefOrderId() != ID_UNDEFINED ? o.getRefOrderId() : o.getOrderId();
    }

    @Override
    public int compare(MarginableOrder o1, MarginableOrder o2) {
        if (o1 == o2)
            return 0;

        // Sorts by group id, then root id, then roots before children, then order id. This keeps
        // the orders that isNextGroup puts together adjacent.
        if (o1.getOrderGroupId() != o2.getOrderGroupId())
            return o1.getOrderGroupId() < o2.getOrderGroupId() ? -1 : 1;

        if (getRootOrderId(o1) != getRootOrderId(o2))
            return getRootOrderId(o1) < getRootOrderId(o2) ? -1 : 1;

        // Ensure that root orders are on the top regardless of their orderId
        return o1.getRefOrderId() == ID_UNDEFINED && o2.getRefOrderId() != ID_UNDEFINED ? -1 :
            o2.getRefOrderId() == ID_UNDEFINED && o1.getRefOrderId() != ID_UNDEFINED ? 1 :
            o1.getOrderId() < o2.getOrderId() ? -1 :
            o1.getOrderId() > o2.getOrderId() ? 1 : 0;
    }
}
