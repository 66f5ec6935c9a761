/*
 * Stand-in for Google Play services' LeaderboardBuffer (Play services are not served here): the
 * boards one metadata load returned.
 */
package com.google.android.gms.games.leaderboard;

import java.util.List;

public final class LeaderboardBuffer {

    private final List<Leaderboard> mItems;

    public LeaderboardBuffer(List<Leaderboard> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public Leaderboard get(int position) {
        return mItems.get(position);
    }
}
