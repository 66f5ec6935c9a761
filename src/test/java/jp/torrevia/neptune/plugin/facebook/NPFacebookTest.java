/*
 * Calls NPFacebook with JSON argument strings and checks two log streams. Messages for the engine
 * are logged under the "Unity" tag as _facebookReceiver.receiver(<json>), holding the method name
 * and a result. SDK calls are logged under "FacebookSDK". Tests compare the newest entry after
 * each call. Settings such as the init app id and limited event usage carry into later calls
 * within a test.
 */
package jp.torrevia.neptune.plugin.facebook;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import jp.torrevia.neptune.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NPFacebookTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test starts from init with app id 123, which later SDK log lines echo.
        NPFacebook.init("{\"appId\":\"123\"}", activity);
    }

    /** The newest message to _facebookReceiver, after checking its call and outcome. */
    private static JSONObject received(String method, String result) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // The newest entry is the last; a test must make its call before reading it.
        String msg = logs.get(logs.size() - 1).msg;
        String prefix = "_facebookReceiver.receiver(";
        assertTrue(msg, msg.startsWith(prefix));
        // Cuts off the prefix and the closing parenthesis, leaving the JSON argument.
        JSONObject json = new JSONObject(msg.substring(prefix.length(), msg.length() - 1));
        assertEquals(method, json.getString("method"));
        assertEquals(result, json.getString("result"));
        return json;
    }

    private static String sdkLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FacebookSDK");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void loginGivesTokenAndLogoutClosesSoDialogsFail() throws Exception {
        // init itself reports success to the receiver.
        received("init", "success");
        NPFacebook.login("{\"permissions\":\"email, user_friends\"}", activity);
        JSONObject login = received("login", "success");
        assertFalse(login.getString("accessToken").isEmpty());
        // The comma-separated permissions string is split and trimmed into an array.
        assertEquals("[\"email\",\"user_friends\"]", login.getJSONArray("permissions").toString());

        NPFacebook.logout("", activity);
        received("logout", "success");
        NPFacebook.feedRequest("{\"link\":\"http://example.com\"}", activity);
        // After logout, a feed dialog is reported as an error.
        received("feedRequest", "error");
    }

    @Test
    public void dialogsGetTheirParamsAndReturnAnId() throws Exception {
        NPFacebook.login("{}", activity);
        NPFacebook.feedRequest("{\"link\":\"http://example.com\",\"name\":\"Win\"}", activity);
        // The SDK log shows the dialog name and its parameters as a map.
        assertEquals("WebDialog feed {link=http://example.com, name=Win}", sdkLog());
        assertFalse(received("feedRequest", "success").getString("post_id").isEmpty());

        NPFacebook.appRequest("{\"message\":\"join\",\"to\":\"42\"}", activity);
        assertEquals("WebDialog apprequests {message=join, to=42}", sdkLog());
        assertFalse(received("appRequest", "success").getString("request").isEmpty());
    }

    @Test
    public void eventsReachTheSdkAndBadParamsAreErrors() throws Exception {
        NPFacebook.setLimitEventUsage("{\"limit\":true}", activity);
        // Turning limited usage on carries into later events as limited=true.
        assertEquals("setLimitEventAndDataUsage true", sdkLog());
        NPFacebook.appEvent("{\"eventName\":\"level_up\",\"valueToSum\":5,\"level\":\"3\"}", activity);
        // valueToSum is taken out as a double and the remaining keys become event parameters;
        // app=123 is the id from init.
        assertEquals("logEvent level_up valueToSum=5.0 {level=3} app=123 limited=true", sdkLog());
        received("appEvent", "success");
        NPFacebook.appEvent("{\"eventName\":\"tutorial\"}", activity);
        assertEquals("logEvent tutorial {} app=123 limited=true", sdkLog());
        NPFacebook.publishInstall("{\"appId\":\"456\"}", activity);
        // publishInstall uses the app id in its own argument, not the one from init.
        assertEquals("activateApp 456", sdkLog());
        received("publishInstall", "success");

        // An argument that is not JSON is reported as an error.
        NPFacebook.appEvent("level_up", activity);
        received("appEvent", "error");
    }

    @Test
    public void deepLinkIsTheNewestIntentsUri() throws Exception {
        NPFacebookHelper.SetIntent(null); // as at start: no new intent yet (the sandbox outlives a test)
        NPFacebook.getDeepLink("", activity);
        assertEquals("", received("getDeepLink", "success").getString("url"));
        // onNewIntent records the intent whose URI getDeepLink then returns.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("neptune://open?stage=4")));
        NPFacebook.getDeepLink("", activity);
        assertEquals("neptune://open?stage=4", received("getDeepLink", "success").getString("url"));
    }
}
