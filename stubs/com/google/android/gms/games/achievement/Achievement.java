/*
 * Stand-in for Google Play services' Play Games Achievement (Play services are not served here):
 * one achievement as the games stand-in loads it. The stand-in knows no names, so the name is the id.
 */
package com.google.android.gms.games.achievement;

public class Achievement {

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mAchievementId;
    private final String mName;
    private final int mType;
    private final int mState;
    private final int mCurrentSteps;

    public Achievement(String achievementId, String name, int type, int state, int currentSteps) {
        mAchievementId = achievementId;
        mName = name;
        mType = type;
        mState = state;
        mCurrentSteps = currentSteps;
    }

    public String getAchievementId() {
        return mAchievementId;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public int getState() {
        return mState;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }
}
