/*
 * Stand-in for Google Play services' Play Games Leaderboard (Play services are not served here):
 * one board's metadata as the games stand-in loads it. The stand-in knows no names, so the
 * display name is the id.
 */
package com.google.android.gms.games.leaderboard;

public class Leaderboard {

    private final String mLeaderboardId;
    private final String mDisplayName;

    public Leaderboard(String leaderboardId, String displayName) {
        mLeaderboardId = leaderboardId;
        mDisplayName = displayName;
    }

    public String getLeaderboardId() {
        return mLeaderboardId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
