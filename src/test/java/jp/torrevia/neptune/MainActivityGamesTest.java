/*
 * Robolectric tests that launch MainActivity through its full lifecycle and drive Play Games calls
 * on it. Outcomes are checked three ways: by counting log messages under MainActivity.TAG, by
 * decoding the JSON metadata strings the activity returns, and by inspecting the activities it
 * starts for result. GamesClient.failNextConnect is used to make the next connection attempt fail
 * with a chosen code.
 */
package jp.torrevia.neptune;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.torrevia.neptune.utils.GeneralActivityManager;

import net.arnx.jsonic.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Play Games calls through MainActivity, launched as Unity's Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityGamesTest {

    private ActivityController<MainActivity> controller;

    /**
     * setup runs create, start and resume. Idling the main looper then lets posted sign-in
     * callbacks run before the test asserts anything.
     */
    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times at 50 ms each, about 10 seconds, running main-looper tasks each round
     * so background results can post back. The final assert fails the test on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts exact matches only, so each sign-in attempt is asserted by how many times its message
     * has appeared so far.
     */
    private static int logged(String message) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.TAG)) {
            if (message.equals(item.msg)) n++;
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> byId(String json, String idKey) {
        Map<String, Map<String, Object>> m = new HashMap<String, Map<String, Object>>();
        for (Object o : (List<Object>) JSON.decode(json)) {
            Map<String, Object> e = (Map<String, Object>) o;
            m.put((String) e.get(idKey), e);
        }
        return m;
    }

    /**
     * Numbers decoded from JSON may come back as any Number subtype, so the value is read through
     * intValue.
     */
    private static int num(Map<String, Object> e, String key) {
        return ((Number) e.get(key)).intValue();
    }

    @Test
    public void startRegistersConnectsAndLooksUpAdvertisingId() throws Exception {
        final MainActivity a = launch();
        assertTrue(GeneralActivityManager.getActivities().contains(a));
        assertEquals(1, logged("Sign In Succeeded"));
        await(() -> !a.getGuid().isEmpty());
        assertTrue(a.getGuid().matches("[0-9a-f-]{36}"));
    }

    @Test
    public void signOutThenGamesCallSignsInWithoutActingAndSignInRefreshesCaches() {
        MainActivity a = launch();
        a.unlockAchievement("j3-before");
        a.signOut();
        a.showAchievements();
        a.unlockAchievement("j3-while-out");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        idle();
        assertEquals(2, logged("Sign In Succeeded"));
        Map<String, Map<String, Object>> ach = byId(a.loadAllAchievementMetadata(), "achievementId");
        assertTrue(ach.containsKey("j3-before"));
        assertFalse(ach.containsKey("j3-while-out"));

        // An explicit signIn after signOut produces the third success.
        a.signOut();
        a.signIn();
        idle();
        assertEquals(3, logged("Sign In Succeeded"));
    }

    @Test
    public void submitScoreListsBoardAndScreensUseRequestCode9002() {
        MainActivity a = launch();
        a.submitScore("lb-j4", 120L);
        // The restart reconnects, and only after it does the submitted board appear in the
        // leaderboard metadata.
        controller.stop().start();
        idle();
        Map<String, Object> lb = byId(a.loadAllLeaderboardMetadata(), "leaderboardId").get("lb-j4");
        assertEquals("lb-j4", lb.get("displayName"));

        a.showLeaderboards();
        // Both the all-boards screen and the single-board screen are started for result with
        // request code 9002.
        ShadowActivity.IntentForResult all = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9002, all.requestCode);
        assertEquals(GamesClient.ACTION_SHOW_LEADERBOARDS, all.intent.getAction());
        a.showLeaderBoardsFromId("lb-j4");
        ShadowActivity.IntentForResult one = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9002, one.requestCode);
        assertEquals("lb-j4", one.intent.getStringExtra(GamesClient.EXTRA_LEADERBOARD_ID));
    }

    @Test
    public void achievementsAreListedAfterRefreshAndScreenStarts() {
        MainActivity a = launch();
        a.unlockAchievement("a-unlock");
        a.incrementAchievement("a-inc", 3);
        a.incrementAchievement("a-inc", 2);
        a.revealAchievementFromId("a-rev");
        controller.stop().start();
        idle();
        Map<String, Map<String, Object>> ach = byId(a.loadAllAchievementMetadata(), "achievementId");
        // Expected values: the unlocked achievement has state 0, the revealed one has state 1, and
        // increments of 3 and 2 add up to 5 steps.
        assertEquals(0, num(ach.get("a-unlock"), "state"));
        assertEquals(5, num(ach.get("a-inc"), "currentSteps"));
        assertEquals(1, num(ach.get("a-rev"), "state"));

        a.showAchievements();
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9002, next.requestCode);
        assertEquals(GamesClient.ACTION_SHOW_ACHIEVEMENTS, next.intent.getAction());
    }

    @Test
    public void cloudSaveLoadsSavedTextThenEmptyAfterDelete() throws Exception {
        final MainActivity a = launch();
        // The load is asynchronous: getIsStateDataFinish turns true once the data arrives, so
        // await polls it.
        a.saveStateToCloud(6, "text");
        a.getStateFromCloud(6);
        await(a::getIsStateDataFinish);
        assertEquals("text", a.getStateDataWhenFinish());
        // signed out, the load asks for sign-in and finishes with no data
        a.signOut();
        a.getStateFromCloud(6);
        assertTrue(a.getIsStateDataFinish());
        assertEquals("", a.getStateDataWhenFinish());
        // Lets the sign-in triggered by the signed-out load finish before the delete.
        idle();

        a.delStateToCloud(6);
        a.getStateFromCloud(6);
        // A new load resets the finish flag to false until its result arrives. After the delete,
        // the slot loads as an empty string.
        assertFalse(a.getIsStateDataFinish());
        await(a::getIsStateDataFinish);
        assertEquals("", a.getStateDataWhenFinish());
    }

    @Test
    public void connectionFailureStartsResolutionOrFailsAndResultDecides() {
        MainActivity a = launch();
        a.signOut();
        GamesClient.failNextConnect(ConnectionResult.SIGN_IN_REQUIRED);
        a.signIn();
        idle();
        // This requestCode is reused for the second resolution result, since that attempt is
        // started with the same code.
        ShadowActivity.IntentSenderRequest req = shadowOf(a).getLastIntentSenderRequest();
        assertNotNull(req);
        a.onActivityResult(req.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, logged("Sign In Failed"));

        GamesClient.failNextConnect(ConnectionResult.SIGN_IN_REQUIRED);
        a.signIn();
        idle();
        // the screen stops the activity; on its return onStart must wait for the result
        controller.stop().start();
        idle();
        // Still one success, because the restart alone did not sign in.
        assertEquals(1, logged("Sign In Succeeded"));
        a.onActivityResult(req.requestCode, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, logged("Sign In Succeeded"));

        a.signOut();
        GamesClient.failNextConnect(ConnectionResult.NETWORK_ERROR);
        a.signIn();
        idle();
        assertEquals(2, logged("Sign In Failed"));
    }
}
