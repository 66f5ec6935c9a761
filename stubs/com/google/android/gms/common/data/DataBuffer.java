/*
 * Stand-in for Google Play services' DataBuffer (Play services are not served here): the items
 * one load returned.
 */
package com.google.android.gms.common.data;

import java.util.List;

public class DataBuffer<T> {

    private final List<T> mItems;

    protected DataBuffer(List<T> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public T get(int position) {
        return mItems.get(position);
    }
}
