/*
 * Stand-in for Google Play services' GamesClient of the Play Games API (Play services are not
 * served here). Connecting succeeds unless a test asks for a failure; submitted scores and the
 * achievements touched are kept in memory for the run and are what the loads return, status 0.
 * Results come back on the main thread, as from the real service.
 */
package com.google.android.gms.games;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.StandInClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardMetadataLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps scores and achievement progress in static maps shared by every client for the whole
 * process, so loads return only the boards and achievements this run has touched; the library
 * instead reads what is set up for the game on the server.
 */
public final class GamesClient extends StandInClient {

    public static final int STATUS_OK = 0;

    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    /** One achievement's progress for the run. */
    private static final class Progress {
        int type = Achievement.TYPE_STANDARD;
        int state = Achievement.STATE_HIDDEN;
        int steps;
    }

    /** Best score per leaderboard, in the order the boards were first used. */
    private static final Map<String, Long> sScores = new LinkedHashMap<String, Long>();
    private static final Map<String, Progress> sAchievements = new LinkedHashMap<String, Progress>();
    private static int sNextConnectError = ConnectionResult.SUCCESS;

    /**
     * For tests: the next connect of any games client fails with this code. SIGN_IN_REQUIRED comes
     * with the sign-in screen as its resolution, other codes with none.
     */
    public static void failNextConnect(int errorCode) {
        sNextConnectError = errorCode;
    }

    private final Context mContext;

    private GamesClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        super(callbacks, failedListener);
        mContext = context;
    }

    public static final class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;

        public Builder(Context context, ConnectionCallbacks callbacks,
                OnConnectionFailedListener failedListener) {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public GamesClient create() {
            return new GamesClient(mContext, mCallbacks, mFailedListener);
        }
    }

    @Override
    protected ConnectionResult connectError() {
        int error = sNextConnectError;
        sNextConnectError = ConnectionResult.SUCCESS;
        if (error == ConnectionResult.SUCCESS) {
            return null;
        }
        PendingIntent resolution = null;
        if (error == ConnectionResult.SIGN_IN_REQUIRED) {
            resolution = PendingIntent.getActivity(mContext, 0,
                    new Intent(ACTION_SIGN_IN), PendingIntent.FLAG_IMMUTABLE);
        }
        return new ConnectionResult(error, resolution);
    }

    public void signOut() {
        checkConnected();
        disconnect();
    }

    public Intent getAllLeaderboardsIntent() {
        checkConnected();
        return new Intent(ACTION_SHOW_LEADERBOARDS);
    }

    public Intent getLeaderboardIntent(String leaderboardId) {
        checkConnected();
        return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    public Intent getAchievementsIntent() {
        checkConnected();
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public void submitScoreImmediate(final OnScoreSubmittedListener listener,
            final String leaderboardId, final long score) {
        checkConnected();
        Long best = sScores.get(leaderboardId);
        if (best == null || score > best) {
            sScores.put(leaderboardId, score);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onScoreSubmitted(STATUS_OK, new SubmitScoreResult(leaderboardId, score));
            }
        });
    }

    public void loadLeaderboardMetadata(final OnLeaderboardMetadataLoadedListener listener,
            boolean forceReload) {
        checkConnected();
        final List<Leaderboard> boards = new ArrayList<Leaderboard>();
        // Only boards that have received a score come back, and forceReload is ignored; the
        // library lists every board configured for the game.
        for (String id : sScores.keySet()) {
            boards.add(new Leaderboard(id, id));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLeaderboardMetadataLoaded(STATUS_OK, new LeaderboardBuffer(boards));
            }
        });
    }

    public void unlockAchievement(String achievementId) {
        checkConnected();
        progress(achievementId).state = Achievement.STATE_UNLOCKED;
    }

    public void incrementAchievement(String achievementId, int numSteps) {
        checkConnected();
        Progress p = progress(achievementId);
        p.type = Achievement.TYPE_INCREMENTAL;
        // Steps grow without bound and never unlock the achievement, unlike the library, which
        // unlocks an incremental achievement once its total steps are reached.
        p.steps += numSteps;
        if (p.state == Achievement.STATE_HIDDEN) {
            p.state = Achievement.STATE_REVEALED;
        }
    }

    public void revealAchievement(String achievementId) {
        checkConnected();
        Progress p = progress(achievementId);
        if (p.state == Achievement.STATE_HIDDEN) {
            p.state = Achievement.STATE_REVEALED;
        }
    }

    public void loadAchievements(final OnAchievementsLoadedListener listener, boolean forceReload) {
        checkConnected();
        final List<Achievement> list = new ArrayList<Achievement>();
        // Only achievements touched this run are listed, each named by its id; the library returns
        // every achievement defined for the game.
        for (Map.Entry<String, Progress> e : sAchievements.entrySet()) {
            Progress p = e.getValue();
            list.add(new Achievement(e.getKey(), e.getKey(), p.type, p.state, p.steps));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAchievementsLoaded(STATUS_OK, new AchievementBuffer(list));
            }
        });
    }

    private static Progress progress(String achievementId) {
        Progress p = sAchievements.get(achievementId);
        if (p == null) {
            p = new Progress();
            sAchievements.put(achievementId, p);
        }
        return p;
    }
}
