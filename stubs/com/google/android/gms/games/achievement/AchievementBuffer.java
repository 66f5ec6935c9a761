/*
 * Stand-in for Google Play services' AchievementBuffer (Play services are not served here): the
 * achievements one load returned.
 */
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer {

    private final List<Achievement> mItems;

    public AchievementBuffer(List<Achievement> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public Achievement get(int position) {
        return mItems.get(position);
    }
}
