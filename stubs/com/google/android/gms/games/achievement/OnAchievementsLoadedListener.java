/*
 * Stand-in for Google Play services' OnAchievementsLoadedListener (Play services are not served here).
 */
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener {
    void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
