/*
 * Stand-in for Google Play services' AchievementBuffer (Play services are not served here): the
 * achievements one load returned.
 */
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class AchievementBuffer extends DataBuffer<Achievement> {

    public AchievementBuffer(List<Achievement> items) {
        super(items);
    }
}
