/*
 * Runs a scripted session against MainActivity under Robolectric, standing in for the Unity side.
 * run() starts the Venus and Twitter server objects, registers PlayStoreStandIn as the service
 * that billing binds to, builds the activity and then reads the call file one line at a time. Each
 * JSON call goes through call(), which finds a method, fills its parameters through convert(),
 * invokes it and idles the main looper. Non-null results are kept newest-first, so a later call
 * can receive an object that JSON cannot express. Lines starting with "wait" go to waitFrames,
 * which advances the looper in 16 ms steps.
 */
package jp.torrevia.neptune.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import jp.torrevia.neptune.MainActivity;
import jp.torrevia.neptune.stub.TwitterServer;
import jp.torrevia.neptune.stub.VenusServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches MainActivity, and this example does Unity's part. It
 * reads calls from a file (-Dcalls=FILE, default demo.calls beside it), one a line: a JSON array
 * ["plugin.etc.NPDevice.getPlatform", arg, ...] naming the class (relative to jp.torrevia.neptune,
 * or MainActivity for the running activity) and method, or "wait MS" to let frames pass.
 * ${venus}, ${twitter} and ${tmp} in a line are replaced by the stand-ins' URLs and a scratch folder.
 */
@RunWith(RobolectricTestRunner.class)
public class NeptuneExample {

    /**
     * Returned values with the newest at index 0. convert() scans from the front, so the most
     * recent result of a matching type is the one passed on; the list is never cleared during a
     * run.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so plugin logs appear between the "> " result
        // lines.
        ShadowLog.stream = System.out;
        VenusServer venus = new VenusServer();
        TwitterServer twitter = new TwitterServer();
        twitter.configureTwitter4j();
        // The Play Store stand-in as the service that resolves for the billing bind intent.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName(PlayStoreStandIn.PACKAGE, PlayStoreStandIn.class.getName());
        // Billing setup first lists the services that match its intent and then binds to one. The
        // service entry and the intent filter satisfy the lookup, and the following call supplies
        // the binder that bindService returns.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter(PlayStoreStandIn.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                PlayStoreStandIn.bindIntent(), store, new PlayStoreStandIn(app));

        // setup() takes the activity through create, start and resume before any scripted call
        // runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Scratch folder that replaces ${tmp}; it is not deleted at the end of the run.
        File tmp = Files.createTempDirectory("neptune").toFile();
        // As a game does, put its database file in place before opening it.
        SQLiteDatabase.openOrCreateDatabase(new File(tmp, "game.db"), null).close();

        String path = System.getProperty("calls");
        // An unset or empty property falls back to demo.calls next to this class on the classpath.
        InputStream in = path == null || path.isEmpty()
                ? NeptuneExample.class.getResourceAsStream("demo.calls") : Files.newInputStream(new File(path).toPath());
        Scanner lines = new Scanner(in, "UTF-8");
        while (lines.hasNextLine()) {
            // Placeholders are substituted in every line, including comment lines, before those
            // lines are skipped.
            String line = lines.nextLine().trim()
                    .replace("${venus}", venus.url()).replace("${twitter}", twitter.url())
                    .replace("${tmp}", tmp.getPath());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("wait ")) {
                // "wait 500" gives substring "500". A value that is not a number throws outside
                // the try block and ends the run.
                waitFrames(Long.parseLong(line.substring(5).trim()));
                continue;
            }
            // Throwable is caught, so one failing call is printed and the script continues with
            // the next line.
            try {
                JSONArray call = new JSONArray(line);
                Object result = call(activity, call);
                System.out.println("> " + line + " = " + result);
            } catch (Throwable e) {
                // Reflection wraps whatever the plugin method throws, so the exception is
                // unwrapped to show the real cause.
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("> " + line + " threw " + cause);
            }
        }
        venus.stop();
        twitter.stop();
    }

    /** Idles the main looper while the time passes, as Unity's frames would see it. */
    private static void waitFrames(long ms) throws InterruptedException {
        // The loop is timed by the wall clock, so looper time and real time advance together. For
        // example, ms=100 gives about six 16 ms steps. If ms is 0 or less, the loop is skipped and
        // only the final idle runs.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            Thread.sleep(16);
        }
        // Runs anything that is already due once the time is up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object call(Activity activity, JSONArray call) throws Exception {
        String name = call.getString(0);
        // "plugin.etc.NPDevice.getPlatform" splits into class "plugin.etc.NPDevice" and method
        // "getPlatform". A name with no dot makes substring(0, -1) throw.
        int dot = name.lastIndexOf('.');
        String className = name.substring(0, dot);
        String methodName = name.substring(dot + 1);
        Class<?> type = className.equals("MainActivity") ? MainActivity.class
                : Class.forName("jp.torrevia.neptune." + className);
        int given = call.length() - 1;
        // Only methods declared directly on the class are searched, and the first one whose name
        // and JSON argument count match is used.
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || unityArgs(method) != given) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            Object[] args = new Object[params.length];
            int next = 1;
            for (int i = 0; i < params.length; i++) {
                // Activity and Context parameters receive the running activity and use no JSON
                // element. The others take the remaining elements in order. For example,
                // foo(Activity, String, int) with ["X.foo","a",3] gets (activity, "a", 3).
                args[i] = Activity.class.isAssignableFrom(params[i]) || params[i] == Context.class
                        ? activity : convert(params[i], call.get(next++));
            }
            method.setAccessible(true);
            // Instance methods are invoked on the activity, so a non-static method only makes
            // sense on MainActivity.
            Object target = Modifier.isStatic(method.getModifiers()) ? null : activity;
            Object result = method.invoke(target, args);
            // Idles the looper so that work the call posted to the main thread runs before the
            // result is printed.
            shadowOf(Looper.getMainLooper()).idle();
            if (result != null) {
                results.add(0, result);
            }
            return result;
        }
        throw new NoSuchMethodException(name + " with " + given + " arguments");
    }

    /**
     * Counts the parameters that the JSON array must supply, which is every parameter except
     * Activity and Context ones.
     */
    private static int unityArgs(Method method) {
        int n = 0;
        for (Class<?> p : method.getParameterTypes()) {
            if (!Activity.class.isAssignableFrom(p) && p != Context.class) {
                n++;
            }
        }
        return n;
    }

    /** A JSON value as the parameter's type; another type takes the newest result of that type. */
    private Object convert(Class<?> type, Object value) throws Exception {
        if (type == String.class) {
            // JSON null becomes a Java null. Any other value is stringified, so 5 becomes "5".
            return value == JSONObject.NULL ? null : String.valueOf(value);
        } else if (type == int.class) {
            // A JSON string passed for a number fails this cast, and run() prints the error.
            return ((Number) value).intValue();
        } else if (type == long.class) {
            return ((Number) value).longValue();
        } else if (type == boolean.class) {
            return (Boolean) value;
        } else if (List.class.isAssignableFrom(type)) {
            List<String> list = new ArrayList<String>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } else if (java.util.Map.class.isAssignableFrom(type)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, String.valueOf(object.get(key)));
            }
            return map;
        }
        // Types that JSON cannot express are filled from earlier results, newest first.
        for (Object result : results) {
            if (type.isInstance(result)) {
                return result;
            }
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + " to pass");
    }
}
