/*
 * Drives NPTwitter end to end under Robolectric against a local Twitter server. A tweet without a
 * stored token starts an OAuth activity for result. The test runs that activity by hand, returns
 * its result to the main activity, and checks the post among the server's recorded statuses.
 * Before each test the shared status list is cleared, a fresh main activity is built,
 * TwitterHelper's static flags are reset and NPTwitter.init is called.
 */
package jp.torrevia.neptune.plugin.twitter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.torrevia.neptune.MainActivity;
import jp.torrevia.neptune.stub.TwitterServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NPTwitterTest {

    // One server for the class: twitter4j keeps the authorization URL it first read.
    private static TwitterServer server;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TwitterServer();
        server.configureTwitter4j();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Statuses left by an earlier test would shift the indices read below, such as get(0).
        server.statuses.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appStart();
        NPTwitter.init("key", "secret", "neptune://twitter", activity);
    }

    /** TwitterHelper's static state as at a fresh start of the app (the sandbox outlives a test). */
    private static void appStart() throws Exception {
        // Both static flags are set back to false through reflection, so no test sees login or
        // post state left by another.
        for (String name : new String[] {"isLoggedIn", "mIsPostFinished"}) {
            Field field = TwitterHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }

    private static <T> T waitFor(Callable<T> value) throws Exception {
        // Up to 500 rounds of 20 ms, about ten seconds, with queued main-looper tasks run before
        // each check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            // Any non-null value except Boolean.FALSE ends the wait, so one helper serves both a
            // URL string and a flag turning true.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the OAuthActivity the tweet started; its web view goes where the stand-in's page sends it, or the user refuses. */
    private void runOAuth(boolean approve) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // getNextStartedActivityForResult also removes the intent it returns, so later calls see
        // only newer starts.
        assertEquals(30001, started.requestCode);
        Activity oauth = Robolectric.buildActivity(OAuthActivity.class, started.intent).setup().get();
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        String page = waitFor(() -> shadowOf(web).getLastLoadedUrl());
        String callback = approve ? null : "neptune://twitter?denied=x";
        if (approve) {
            // With redirects off, the Location header itself becomes the callback; if no header
            // key is exactly Location, the callback stays null.
            HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
            c.setInstanceFollowRedirects(false);
            for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
                if ("Location".equals(header.getKey())) {
                    callback = header.getValue().get(0);
                }
            }
        }
        // The client must claim the callback URL by returning true; this call takes the place of
        // the browser following it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        waitFor(oauth::isFinishing);
        // The OAuth activity's result code and intent go back to the main activity for the intent
        // it was started with.
        shadowOf(activity).receiveResult(started.intent, shadowOf(oauth).getResultCode(),
                shadowOf(oauth).getResultIntent());
    }

    @Test
    public void tweetAuthorizesOnceThenStoredTokenPostsAtOnce() throws Exception {
        NPTwitter.tweet("hello");
        runOAuth(true);
        waitFor(NPTwitter::getIsPostFinished);
        assertEquals(200, NPTwitter.getIsPostSuccess());
        assertEquals("hello", server.statuses.get(0).text);
        assertNull(server.statuses.get(0).media);
        SharedPreferences prefs = activity.getSharedPreferences("neptune", 0);
        assertTrue(prefs.getString("pref_token", "").startsWith("access-"));

        // The app starts again with the token stored: the first tweet posts at once, with the image.
        appStart();
        File image = File.createTempFile("pic", ".png");
        // Arbitrary bytes that the server must receive back unchanged.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        Files.write(image.toPath(), bytes);
        NPTwitter.tweetWithImage("pic", image.getPath());
        waitFor(NPTwitter::getIsPostFinished);
        assertEquals(200, NPTwitter.getIsPostSuccess());
        assertEquals("pic", server.statuses.get(1).text);
        assertArrayEquals(bytes, server.statuses.get(1).media);
        // The only OAuth start was taken in runOAuth, so null proves the second tweet started
        // none.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refusedAuthorizationOrRefusedPostGives402() throws Exception {
        NPTwitter.tweet("hello");
        runOAuth(false);
        // No wait is needed: after a refusal the post already reads as finished.
        assertTrue(NPTwitter.getIsPostFinished());
        assertEquals(402, NPTwitter.getIsPostSuccess());

        // A stored token the server no longer takes.
        activity.getSharedPreferences("neptune", 0).edit()
                .putString("pref_token", "revoked").putString("pref_token_secret", "s").commit();
        appStart();
        NPTwitter.tweet("again");
        waitFor(NPTwitter::getIsPostFinished);
        assertEquals(402, NPTwitter.getIsPostSuccess());
        assertTrue(server.statuses.isEmpty());
    }
}
