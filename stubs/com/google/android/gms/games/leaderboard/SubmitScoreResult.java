/*
 * Stand-in for Google Play services' SubmitScoreResult (Play services are not served here): the
 * board and score one submission sent.
 */
package com.google.android.gms.games.leaderboard;

public final class SubmitScoreResult {

    private final String mLeaderboardId;
    private final long mScore;

    public SubmitScoreResult(String leaderboardId, long score) {
        mLeaderboardId = leaderboardId;
        mScore = score;
    }

    public String getLeaderboardId() {
        return mLeaderboardId;
    }

    public long getScore() {
        return mScore;
    }
}
