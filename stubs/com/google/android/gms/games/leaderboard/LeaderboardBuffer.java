/*
 * Stand-in for Google Play services' LeaderboardBuffer (Play services are not served here): the
 * boards one metadata load returned.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class LeaderboardBuffer extends DataBuffer<Leaderboard> {

    public LeaderboardBuffer(List<Leaderboard> items) {
        super(items);
    }
}
