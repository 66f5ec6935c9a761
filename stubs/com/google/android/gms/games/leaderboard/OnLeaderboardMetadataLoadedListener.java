/*
 * Stand-in for Google Play services' OnLeaderboardMetadataLoadedListener (Play services are not
 * served here).
 */
package com.google.android.gms.games.leaderboard;

public interface OnLeaderboardMetadataLoadedListener {
    void onLeaderboardMetadataLoaded(int statusCode, LeaderboardBuffer leaderboards);
}
