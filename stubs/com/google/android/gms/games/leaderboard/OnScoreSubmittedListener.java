/*
 * Stand-in for Google Play services' OnScoreSubmittedListener (Play services are not served here).
 */
package com.google.android.gms.games.leaderboard;

public interface OnScoreSubmittedListener {
    void onScoreSubmitted(int statusCode, SubmitScoreResult result);
}
