/*
 * Exercises NPPushMessager registration, the receipt post, local alarms and remote pushes.
 * Registration and the server post run as AsyncTasks, so finishTasks waits for the serial executor
 * and then idles the main looper before any flag is read. Registration state lives in the shared
 * preferences, so a fresh controller on a later launch gives back the same parameter string. Local
 * messages are checked by firing the scheduled alarms, and the notifications shown are read from
 * the shadow NotificationManager.
 */
package jp.torrevia.neptune.plugin.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.torrevia.neptune.stub.VenusServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NPPushMessagerTest {

	private Activity activity;

	@Before
	public void setUp() {
		// A new controller per test, since NPPushMessager holds it in a static field shared across
		// tests.
		NPPushMessager.mPushMessagerController = new PushMessagerController();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Waits for the AsyncTasks queued so far (they run one by one), then runs their main-thread part. */
	private static void finishTasks() throws Exception {
		FutureTask<Void> last = new FutureTask<Void>(() -> null);
		// SERIAL_EXECUTOR runs one task at a time in order, so once this marker completes, every
		// task queued before it has finished its background part.
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		// Fails with a TimeoutException after 10 s.
		last.get(10, TimeUnit.SECONDS);
		// The onPostExecute steps are posted to the main looper, so they run only here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void assertShown(Notification n, String text) {
		assertEquals("Neptune", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
		// The small icon must be the drawable named app_icon.
		assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()), n.icon);
	}

	@Test
	public void registration() throws Exception {
		VenusServer venus = new VenusServer();
		try {
			// an empty sender id is refused: the sign-up finishes with nothing registered
			NPPushMessager.init(venus.url(), "", "act1", "&ver=1", activity);
			NPPushMessager.signUpPushNotification(activity);
			finishTasks();
			assertTrue(NPPushMessager.getIsOauthFinished());
			assertEquals("", NPPushMessager.getOauthInfo());

			NPPushMessager.init(venus.url(), "sender1", "act1", "&ver=1", activity);
			NPPushMessager.signUpPushNotification(activity);
			finishTasks();
			assertTrue(NPPushMessager.getIsOauthFinished());
			// The parameter holds the activity id, OS type 2, the OS version and the token,
			// followed by the suffix given to init; group 1 captures the token.
			Matcher m = Pattern.compile("activityList=\\{\"act1\":\\{\"osType\":2,\"osVersion\":\""
					+ Pattern.quote(Build.VERSION.RELEASE) + "\",\"deviceToken\":\"([^\"]+)\"\\}\\}&ver=1")
					.matcher(NPPushMessager.getOauthInfo());
			assertTrue(NPPushMessager.getOauthInfo(), m.matches());
			Application app = activity.getApplication();
			// The preferences file is named after the application class's simple name.
			SharedPreferences prefs = app.getSharedPreferences(app.getClass().getSimpleName(), Context.MODE_PRIVATE);
			assertEquals(m.group(1), prefs.getString("registration_id", null));
			// appVersion holds the version code, 1 here.
			assertEquals(1, prefs.getInt("appVersion", 0));

			// a later launch reuses the stored id (the stand-in would hand out a new one) in the same parameter
			String info = NPPushMessager.getOauthInfo();
			// A new controller acts as a fresh launch; only the preferences carry over.
			NPPushMessager.mPushMessagerController = new PushMessagerController();
			NPPushMessager.init(venus.url(), "sender1", "act1", "&ver=1", activity);
			NPPushMessager.signUpPushNotification(activity);
			finishTasks();
			assertTrue(NPPushMessager.getIsOauthFinished());
			assertEquals(info, NPPushMessager.getOauthInfo());

			NPPushMessager.postServerRequest("Bearer token", activity);
			finishTasks();
			assertTrue(NPPushMessager.getIsFinishSendServer());
			assertTrue(NPPushMessager.getIsSendServerSuccess());
			// Exactly one post reached the server during this test.
			assertEquals(1, venus.received.size());
		} finally {
			venus.stop();
		}
	}

	/** Schedules each message 60 s ahead. */
	private void schedule(String... msgs) {
		for (String msg : msgs) {
			// The second argument is the delay in seconds.
			NPPushMessager.sendLocalMessage(msg, 60, activity);
		}
	}

	@Test
	public void localNotifications() throws Exception {
		NPPushMessager.init("http://127.0.0.1:1/", "sender1", "act1", "", activity);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		long now = System.currentTimeMillis();
		schedule("msg", "msg2");
		assertEquals(2, alarms.getScheduledAlarms().size());
		for (int i = 0; i < 2; i++) {
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			// 60 s ahead is now + 60000 ms; the 5000 ms margin covers the time between reading now
			// and scheduling.
			assertTrue(Math.abs(now + 60000 - alarm.triggerAtTime) < 5000);
			// Sending the alarm's PendingIntent delivers what the code queued for trigger time;
			// the notifications appear once the looper is idled.
			alarm.operation.send();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// the shadow keeps notifications in a hash map, so they come back in no set order
		List<Notification> shown = new ArrayList<Notification>(notifications());
		shown.sort(Comparator.comparing(n -> String.valueOf(n.extras.getString(Notification.EXTRA_TEXT))));
		assertEquals(2, shown.size());
		assertShown(shown.get(0), "msg");
		assertShown(shown.get(1), "msg2");

		schedule("msg3", "msg4");
		// Cancels the two alarms just scheduled, leaving none.
		NPPushMessager.cancelAllNotification(activity);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	/** A process started later (here a second later) hands out none of an earlier one's ids, nor the remote pushes' id. */
	@Test
	public void notificationIdsOfANewProcess() throws InterruptedException {
		int earlier = new NotificationIdManager().getId();
		// Just over one second, the gap the method's comment relies on.
		Thread.sleep(1001);
		int later = new NotificationIdManager().getId();
		assertTrue(earlier + " then " + later, later > earlier);
		// A new id must also differ from GCMIntentService.NOTIFICATION_ID.
		assertNotEquals(GCMIntentService.NOTIFICATION_ID, later);
	}

	@Test
	public void remotePush() {
		// A C2DM RECEIVE broadcast addressed to this package, carrying the text under key2.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName())
				.putExtra("key2", "hello");
		activity.sendOrderedBroadcast(push, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver starts GCMIntentService and holds a wake lock until the service is done.
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		// Runs the started intent through the service by hand; it must show one notification with
		// the key2 text and release the wake lock.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
		assertEquals(1, notifications().size());
		assertShown(notifications().get(0), "hello");
		assertFalse(lock.isHeld());
	}
}
