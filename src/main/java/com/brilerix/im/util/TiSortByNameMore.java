/*
 * Sorts TiSubordinateInfo items by passing their userInfo to TiSortByName, so they follow the same
 * name order.
 */
package com.brilerix.im.util;

import java.util.Comparator;

import net.alvolia.meetyou.models.TiSubordinateInfo;

public class TiSortByNameMore implements Comparator<TiSubordinateInfo> {

    private TiSortByName sortByName;
    public TiSortByNameMore()
    {
        sortByName = new TiSortByName();
    }

    @Override
    public int compare(TiSubordinateInfo lhs, TiSubordinateInfo rhs) {
        return sortByName.compare(lhs.userInfo, rhs.userInfo);
    }
}
